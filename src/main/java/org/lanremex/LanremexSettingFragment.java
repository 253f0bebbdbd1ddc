/*
 * Hosts the settings list in the main screen's settings tab by inflating a layout that contains
 * it. It passes registration-state changes on to that list, so callers only need a reference to
 * this outer fragment.
 */
package org.lanremex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.lanremex.core.LanremexCore;

/**
 * 主界面的“设置”页：布局 lanremex_setting 里承载 LanremexSettingPreferenceFragment。
 */
public class LanremexSettingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lanremex_setting, container, false);
	}

	/**
	 * 转给设置列表；页面尚未建立时忽略。
	 */
	public void registrationStateChanged(LanremexCore.RegistrationState state) {
		// getFragmentManager returns null while the fragment is not attached, and findFragmentById
		// returns null before the layout has been inflated; either case leaves pref null and the
		// state change is dropped.
		FragmentManager fm = getFragmentManager();
		LanremexSettingPreferenceFragment pref = fm == null ? null
				: (LanremexSettingPreferenceFragment) fm.findFragmentById(R.id.lanremex_setting_fragment);
		if (pref != null) {
			pref.registrationStateChanged(state);
		}
	}
}
