package lorravex.software.tip;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The default tip percent ("percentage") and rounding of the total ("roundtotal"). A change sets
 * "prefchanged", so the calculator recalculates when it resumes.
 */
public class Settings extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("percentage").setOnPreferenceChangeListener(this);
		findPreference("roundtotal").setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefchanged", true).commit();
		return true;
	}
}
