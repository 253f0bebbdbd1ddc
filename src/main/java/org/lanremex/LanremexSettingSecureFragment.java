/*
 * Hosts the security preference screen and wires its entries in onCreate. One entry opens the
 * unlock-secret screen, one opens the login-password change screen, and the state entry gets a
 * fixed summary. The preference XML resource is handed to the base class in the constructor.
 */
package org.lanremex;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;

public class LanremexSettingSecureFragment extends PreferencesListFragment 
									implements OnPreferenceChangeListener,  OnPreferenceClickListener {
	public LanremexSettingSecureFragment() {
		super(R.xml.lanremex_secure_preference);
	}
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Each init looks up its preference by a string-resource key. If the XML lacks that key,
		// findPreference returns null and the following call throws.
		initResetLoginPasswdPreference();
		initSecret();
		initSecureState();
	}
	// 修改解锁口令
	private void initSecret() {
		getPreferenceManager().findPreference(getString(R.string.pref_secret_of_unlock_key))
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Passes type=1 and type_modify=0 as extras for the target screen to read.
				startActivity(new Intent(getActivity(), LanremexSecretActivity.class).putExtra("type", 1).putExtra("type_modify", 0));
				// Returning true marks the click as handled, so no default preference action
				// follows.
				return true;
			}
		});
	}
	
	
	private void initResetLoginPasswdPreference() {
		Preference resetLoginPasswd = getPreferenceManager()
				.findPreference(getString(R.string.pref_reset_login_passwd_key));
		resetLoginPasswd.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(),LanremexModifySecretActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}
	private void initSecureState() {
		Preference secureState = getPreferenceManager().findPreference(getString(R.string.pref_secure_state));
		// The summary is a constant string and is not derived from any stored state.
		secureState.setSummary("正常");
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false rejects the change, so a preference bound to this listener would not
		// save the new value.
		return false;
	}
	
}
