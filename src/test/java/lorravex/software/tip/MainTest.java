/*
 * Drives Main through its views, dialogs, menu and tabs, and checks shown text, toasts, dialog
 * titles and log rows read back through DBAdapterProvider. JUnit makes a new instance per test, so
 * each test starts on its own activity that is already created and resumed. Each helper does one
 * UI action and then idles the main looper, so that posted work has run before the assertions. The
 * billing flag is static, so it is cleared after every test.
 */
package lorravex.software.tip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the calculator and the data log, started from Main as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * setup() takes the activity through create, start and resume, so the calculator tab is
	 * attached before any test line runs.
	 */
	private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
	private final Main main = controller.get();

	@After
	public void unpaid() {
		// The paid flag outlives the test that sets it. Without this reset, a later Main would
		// start premium through owns().
		BillingService.setPaid(false);
	}

	/**
	 * Runs what clicks, key events and tab changes have posted to the main looper.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// Returns null when the attached tab has no such view; startShowsCalculatorFirstAndEachTab
		// uses this to tell which tab's fragment is attached.
		return (T) main.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void set(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	/** Types the bill and presses Enter on it. */
	private void bill(String bill) {
		set(R.id.bvalue, bill);
		// Only the key-down half of Enter is sent, so the calculation has to happen on that event.
		view(R.id.bvalue).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/**
	 * Each dialog helper acts on the newest dialog, so after a press that opens another one, the
	 * helpers follow the new one.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * The dialog's custom view is taken as the location-name field.
	 */
	private static EditText nameField() {
		return (EditText) shadowOf(dialog()).getView();
	}

	/**
	 * This works only while the add dialog opens. With three locations and no Pro, the same click
	 * opens the limit dialog instead, as in the upgrade test.
	 */
	private void addLocation(String name) {
		click(R.id.addlocation);
		nameField().setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Positions follow the order in which locations were added, so 0 is the first one.
	 */
	private void select(int position) {
		((IcsSpinner) view(R.id.spinner)).setSelection(position);
		idle();
	}

	/**
	 * Calculating first is needed, because a save clears the result and saving without one only
	 * toasts.
	 */
	private void save(String bill) {
		bill(bill);
		click(R.id.save);
	}

	/**
	 * This is the latest toast's text, so an action that shows no toast leaves the earlier text
	 * here.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Index 0 is the calculator and 1 is the data log.
	 */
	private void tab(int index) {
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(index));
		idle();
	}

	/** Waits for the data log's loader to put the given number of rows in the list. */
	private ListView awaitRows(int rows) {
		// The loader fills the list off the main thread, so this polls every 10 ms for up to 5
		// seconds (5,000,000,000 ns) until the adapter exists and holds the expected number of
		// rows.
		ListView list = view(android.R.id.list);
		long end = System.nanoTime() + 5_000_000_000L;
		while ((list.getAdapter() == null || list.getAdapter().getCount() != rows) && System.nanoTime() < end) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// After the deadline, the count found is reported against the expected one.
		assertEquals(rows, list.getAdapter().getCount());
		return list;
	}

	private int logRows(String location) {
		// The location is bound as a selection argument, and the count is the number of matching
		// rows.
		Cursor cursor = main.getContentResolver().query(DBAdapterProvider.CONTENT_URI_LOG, Fragment_2.PROJECTION,
				"location = ?", new String[] {location}, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void startShowsCalculatorFirstAndEachTab() {
		ActionBar bar = main.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Calculator", bar.getTabAt(0).getText());
		assertEquals("Data Log", bar.getTabAt(1).getText());
		// 20 is the tip field's value when no percentage has been set.
		assertEquals("20", text(R.id.tvalue));
		tab(1);
		// Leaving the calculator tab detaches its fragment, so its bill field is gone.
		assertNull(view(R.id.bvalue));
		assertNotNull(view(android.R.id.list));
		tab(0);
		assertNotNull(view(R.id.bvalue));
		assertNull(view(android.R.id.list));
	}

	@Test
	public void enterCalculatesTipTotalAndShare() {
		set(R.id.pvalue, "3");
		// 20% of 50 is 10.00, the total is 60.00, and three people pay 20.00 each.
		bill("50");
		assertEquals("10.00", text(R.id.tipamountvalue));
		assertEquals("60.00", text(R.id.totalamountvalue));
		assertEquals("20.00", text(R.id.eachpvalue));
		// A decimal comma is taken and shown back as 12.50, which gives a tip of 2.50.
		bill("12,5");
		assertEquals("12.50", text(R.id.bvalue));
		assertEquals("2.50", text(R.id.tipamountvalue));
		Locale locale = Locale.getDefault();
		// Under a German default locale the output still uses a dot. The old locale is restored in
		// finally so later tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			bill("50");
			assertEquals("50.00 60.00", text(R.id.bvalue) + " " + text(R.id.totalamountvalue));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void tipButtonsMoveByOneNotBelowOne() {
		bill("50");
		click(R.id.tvalueup);
		assertEquals("21", text(R.id.tvalue));
		// 21% of 50 gives 10.50.
		assertEquals("10.50", text(R.id.tipamountvalue));
		click(R.id.tvaluedown);
		assertEquals("20", text(R.id.tvalue));
		assertEquals("10.00", text(R.id.tipamountvalue));
		set(R.id.tvalue, "1");
		click(R.id.tvaluedown);
		assertEquals("1", text(R.id.tvalue));
	}

	@Test
	public void peopleButtonsMoveByOneNotBelowOne() {
		bill("60");
		click(R.id.pvalueup);
		assertEquals("2", text(R.id.pvalue));
		// 20% on 60 makes 72.00, split two ways is 36.00. Two presses down from 2 stop at 1, not
		// 0.
		assertEquals("36.00", text(R.id.eachpvalue));
		click(R.id.pvaluedown);
		click(R.id.pvaluedown);
		assertEquals("1", text(R.id.pvalue));
		assertEquals("72.00", text(R.id.eachpvalue));
	}

	@Test
	public void badBillsToastAndResetTheForm() {
		String[][] cases = {{"", "Enter a 'Bill Total' value."}, {".", "Invalid value '.'"},
				{"0", "'Bill Total' must be greater than 0."}, {"1.2.3", "Invalid value."}};
		for (String[] c : cases) {
			// A valid bill comes first each time, so the reset to 0.00 after the bad one can be
			// seen.
			bill("50");
			bill(c[0]);
			assertEquals(c[1], toast());
			assertEquals("0.00", text(R.id.bvalue));
			assertEquals("0.00", text(R.id.totalamountvalue));
		}
		set(R.id.tvalue, "");
		// An empty tip field toasts and goes back to 20, and an empty people field becomes 1 on
		// reset.
		click(R.id.tvalueup);
		assertEquals("Invalid value.", toast());
		assertEquals("20", text(R.id.tvalue));
		set(R.id.pvalue, "");
		click(R.id.reset);
		assertEquals("1", text(R.id.pvalue));
	}

	@Test
	public void resetRestoresTheDefaults() {
		bill("50");
		click(R.id.tvalueup);
		click(R.id.pvalueup);
		click(R.id.reset);
		assertEquals("0.00", text(R.id.bvalue));
		assertEquals("1", text(R.id.pvalue));
		assertEquals("20", text(R.id.tvalue));
		assertEquals("0.00", text(R.id.tipamountvalue));
		assertEquals("0.00", text(R.id.totalamountvalue));
		assertEquals("0.00", text(R.id.eachpvalue));
	}

	@Test
	public void settingsChangeRecalculatesOnReturn() {
		bill("47.30");
		// 47.30 plus 20% (9.46) is 56.76.
		assertEquals("56.76", text(R.id.totalamountvalue));
		shadowOf(main).clickMenuItem(Main.MENU_SETTINGS);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		// Main is paused while Settings runs and resumed afterwards, so its resume sees the change
		// flag.
		controller.pause();
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		// The first item is the percentage, whose edit dialog is the newest dialog when it is
		// confirmed. The second click turns rounding on.
		settings.getListView().performItemClick(null, 0, 0);
		((EditTextPreference) settings.findPreference("percentage")).getEditText().setText("15");
		press(DialogInterface.BUTTON_POSITIVE);
		settings.getListView().performItemClick(null, 1, 1);
		controller.resume();
		idle();
		// On return the tip field still reads 20 and only the rounding is applied: 56.76 rounds to
		// 57.00. The new 15 reaches the field on reset.
		assertEquals("57.00", text(R.id.totalamountvalue));
		click(R.id.reset);
		assertEquals("15", text(R.id.tvalue));
		// An empty percentage makes reset fall back to 20.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("percentage", "").commit();
		click(R.id.reset);
		assertEquals("20", text(R.id.tvalue));
	}

	@Test
	public void roundTotalClosesTheGapWithTheTip() {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("roundtotal", true).commit();
		set(R.id.tvalue, "15");
		bill("47.30");
		// 15% of 47.30 is 54.395, which rounds to 54.00. The tip becomes the gap, 54.00 - 47.30 =
		// 6.70.
		assertEquals("54.00", text(R.id.totalamountvalue));
		assertEquals("6.70", text(R.id.tipamountvalue));
	}

	@Test
	public void addLocationTakesLettersAndDigitsOnly() {
		click(R.id.addlocation);
		AlertDialog first = dialog();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter a location.", toast());
		// An empty name toasts and opens a new dialog rather than keeping the old one.
		assertNotSame(first, dialog());
		assertTrue(dialog().isShowing());
		nameField().setText("Home 1!");
		// The name field takes only letters and digits, and it takes no more than 20 characters.
		assertEquals("", nameField().getText().toString());
		nameField().setText("Home1Home1Home1Home1Home1");
		assertEquals("Home1Home1Home1Home1", nameField().getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		IcsSpinner spinner = view(R.id.spinner);
		assertEquals(1, spinner.getCount());
		assertEquals("Home1Home1Home1Home1", spinner.getItemAtPosition(0));
	}

	@Test
	public void deleteLocationTakesItsLogRows() {
		click(R.id.dellocation);
		assertEquals("No location to delete.", toast());
		addLocation("Home");
		addLocation("Work");
		// The first save goes to Home, which is selected at position 0. After Home is deleted,
		// only Work's row is left in the log.
		save("50");
		select(1);
		save("20");
		select(0);
		click(R.id.dellocation);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Home has been deleted.", toast());
		IcsSpinner spinner = view(R.id.spinner);
		assertEquals(1, spinner.getCount());
		assertEquals("Work", spinner.getItemAtPosition(0));
		assertEquals(0, logRows("Home"));
		assertEquals(1, logRows("Work"));
	}

	@Test
	public void saveStoresTheShownResultUnderTheLocation() {
		click(R.id.save);
		assertEquals("You must calculate before saving.", toast());
		// Saving without a location toasts and opens the add dialog.
		save("50");
		assertEquals("Add a 'Location' to save to Data Log.", toast());
		assertEquals("Add New Location", title());
		nameField().setText("Home");
		press(DialogInterface.BUTTON_POSITIVE);
		set(R.id.pvalue, "2");
		bill("50");
		set(R.id.bvalue, "80");
		click(R.id.save);
		assertEquals("Data has been saved to log!", toast());
		assertEquals("0.00", text(R.id.totalamountvalue));
		Cursor row = main.getContentResolver().query(DBAdapterProvider.CONTENT_URI_LOG, Fragment_2.PROJECTION, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("Home", row.getString(1));
		// The date is stored as digit groups joined by dots, day and month first.
		assertTrue(row.getString(2).matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}"));
		assertEquals("80.00 20 16.00 2 48.00 96.00", row.getString(3) + " " + row.getString(4) + " " + row.getString(5)
				+ " " + row.getString(6) + " " + row.getString(7) + " " + row.getString(8));
		row.close();
	}

	@Test
	public void dataLogListsTheChosenLocationsEntries() {
		addLocation("Home");
		addLocation("Work");
		save("10");
		select(1);
		save("50");
		save("20");
		View progress = main.getWindow().getDecorView()
				.findViewById(main.getResources().getIdentifier("progress_circular", "id", "android"));
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		boolean shown = false;
		// Tasks run one at a time, so the spinner is seen while the load is running, before a full
		// idle could hide it again.
		while (!shown && !shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			shown = progress.getVisibility() == View.VISIBLE;
		}
		assertTrue(shown);
		ListView list = awaitRows(2);
		// The data log opens on Work, the last location chosen. Its first row is the save of 50,
		// with a total of 60.00.
		assertEquals("Work", ((IcsSpinner) view(R.id.spinner)).getSelectedItem());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Work", ((TextView) row.findViewById(R.id.location)).getText().toString());
		assertEquals("60.00", ((TextView) row.findViewById(R.id.finaltotalvalue)).getText().toString());
		assertNotEquals(View.VISIBLE, progress.getVisibility());
	}

	@Test
	public void tappingAnEntryDeletesIt() {
		addLocation("Home");
		save("10");
		save("20");
		tab(1);
		ListView list = awaitRows(2);
		// Tapping a row asks for confirmation. After the confirm, the list drops to one row once
		// it reloads.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Entry has been deleted.", toast());
		awaitRows(1);
		assertEquals(1, logRows("Home"));
	}

	@Test
	public void upgradeIsRefusedUnpaidAndLiftsTheLimitsPaid() {
		addLocation("A");
		addLocation("B");
		addLocation("C");
		click(R.id.addlocation);
		// A fourth location opens the limit dialog, and its confirm button asks for the upgrade.
		assertEquals("Max (3) Locations Reached", title());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The upgrade did not go through.", toast());
		assertFalse(main.mIsPremium);
		for (int i = 0; i < 6; i++) {
			save("10");
		}
		// The sixth save is refused with the save-limit dialog, leaving five rows.
		assertEquals("Max (5) Saves Reached", title());
		assertEquals(5, logRows("A"));
		BillingService.setPaid(true);
		// Once paid, confirming the same dialog grants Pro, and adding a location opens the normal
		// add dialog again.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.mIsPremium);
		click(R.id.addlocation);
		assertEquals("Add New Location", title());
	}
}
