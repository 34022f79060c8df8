/*
 * Starts Main under Robolectric, selects each action-bar tab in turn and prints the view tree
 * under the content frame to standard output. Nothing is asserted, so it fails only if startup, a
 * tab switch or the printing throws.
 */
package lorravex.software.tip;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: starts Main under Robolectric and prints what each tab shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Main main = Robolectric.setupActivity(Main.class);
		ActionBar bar = main.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			bar.selectTab(bar.getTabAt(i));
			// Selecting a tab commits its fragment transaction through the main looper, so the
			// looper is idled before the new fragment's views can be read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== tab " + bar.getTabAt(i).getText() + " ==");
			print(main.findViewById(android.R.id.content));
		}
	}

	/**
	 * TextView is checked first, so buttons and edit fields print their class and text and are not
	 * descended into. Groups print their id's entry name and then recurse. Any other view prints
	 * nothing.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Only groups with an id are named, since NO_ID has no resource entry name to look up.
			if (view.getId() != View.NO_ID) {
				System.out.println(view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
			}
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
