package lorravex.software.tip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.android.vending.billing.BillingService;

/**
 * Hosts the calculator and the data log as action bar tabs, and holds the Pro state that lifts
 * the calculator's limits.
 */
public class Main extends SherlockFragmentActivity {

	static final String SKU_PRO = "pro";
	static final int MENU_SETTINGS = 1;

	public boolean mIsPremium;

	private final BillingService billing = new BillingService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		mIsPremium = billing.owns(SKU_PRO);

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText("Calculator").setTabListener(new TabListener(Fragment_1.class)));
		bar.addTab(bar.newTab().setText("Data Log").setTabListener(new TabListener(Fragment_2.class)));
	}

	/** Asks the billing service for Pro; the limits lift only when the purchase goes through. */
	public void proupgrade() {
		mIsPremium = billing.purchase(SKU_PRO);
		if (!mIsPremium) {
			Toast("The upgrade did not go through.");
		}
	}

	public void Toast(String message) {
		android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
	}

	public void loading(boolean visible) {
		setSupportProgressBarIndeterminateVisibility(visible);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, Settings.class));
		return true;
	}

	/** Attaches its tab's fragment when the tab is selected and detaches it when it is left. */
	private class TabListener implements ActionBar.TabListener {
		private final Class<? extends Fragment> fragmentClass;
		private Fragment fragment;

		TabListener(Class<? extends Fragment> fragmentClass) {
			this.fragmentClass = fragmentClass;
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				fragment = Fragment.instantiate(Main.this, fragmentClass.getName());
				ft.add(android.R.id.content, fragment);
			} else {
				ft.attach(fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.detach(fragment);
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
