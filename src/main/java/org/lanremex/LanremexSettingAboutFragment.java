/*
 * Shows the About settings page, built by the parent PreferencesListFragment from the about
 * preference XML passed to its constructor. onCreate runs four setup steps in order. Only
 * initNewVersion attaches behaviour: a click handler on the new-version entry that checks the
 * network before starting an update check. The other three steps have empty bodies. A separate
 * helper can wire the feedback entry to open the feedback screen.
 */
package org.lanremex;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

/**
 * 设置-关于界面
 *
 */
public class LanremexSettingAboutFragment extends PreferencesListFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	public LanremexSettingAboutFragment() {
		super(R.xml.lanremex_about_preference);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initFunctionIntro();
		initNewVersion();
		initLaw();
		initCopyRight();
	}

	private void initFeedBack() {
		Preference feedback = findPreference(getString(R.string.pref_about_feedback));
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getActivity(), LanremexFeedbackActivity.class));
					// Returning false leaves the click unconsumed, so default preference handling
					// still runs after the activity starts.
					return false;
				}
		});
	}
	
	private void initFunctionIntro() {
	}
	
	private void initNewVersion() {
		Preference soft_update = findPreference(getString(R.string.pref_about_newversion));
		soft_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Without a network the user only sees a long toast, and no update request is
				// made.
				if(!NetWorkUtils.isNetworkAvailable()){
					ToastUtil.showLong(R.string.error_network_unreachable);
				}else{
					new APPVersionUpdate(getActivity(),false).update();
				}
				// Returning true marks the click as consumed in both branches.
				return true;
			}
		});
	}
	
	private void initLaw() {

	}
	
	private void initCopyRight() {
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		return false;
	}	
}
