/*
 * Shows a preference XML resource in a support-library fragment. onCreate builds a
 * PreferenceManager and inflates the screen through reflective calls. onCreateView binds that
 * screen to a new ListView. Because onCreateView reads the screen set in onCreate, that order is
 * required.
 */
package org.lanremex;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 支持库 Fragment 中显示的设置列表：onCreate 由 xml 资源生成 PreferenceScreen，界面是一个 ListView。
 * PreferenceManager 的构造和 inflateFromResource 等是隐藏接口，经反射调用。
 */
public class PreferencesListFragment extends Fragment {

	/**
	 * This request code is passed to the PreferenceManager constructor along with the Activity.
	 */
	private static final int FIRST_REQUEST_CODE = 100;

	private final int xmlId;
	private PreferenceManager mPreferenceManager;

	public PreferencesListFragment(int xmlId) {
		this.xmlId = xmlId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
			// The screen is inflated with a null root, so the XML's own PreferenceScreen becomes
			// the root.
			PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
					new Class<?>[] { android.content.Context.class, int.class, PreferenceScreen.class },
					getActivity(), xmlId, null);
			invoke("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen);
		} catch (Exception e) {
			// Any reflective failure is rethrown as unchecked, so the fragment fails to create
			// instead of showing an empty list.
			throw new RuntimeException("Cannot build the preference screen", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		PreferenceScreen screen = (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
		if (screen != null) {
			// bind attaches the screen's preferences to the list as its adapter and makes its rows
			// clickable.
			screen.bind(list);
		}
		return list;
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	public Preference findPreference(CharSequence key) {
		// Returns null before onCreate has built the manager.
		return mPreferenceManager == null ? null : mPreferenceManager.findPreference(key);
	}

	/**
	 * The method is looked up by name and exact parameter types and called on mPreferenceManager.
	 * Any failure is rethrown with the method name in the message.
	 */
	private Object invoke(String name, Class<?>[] types, Object... args) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(mPreferenceManager, args);
		} catch (Exception e) {
			throw new RuntimeException("PreferenceManager." + name, e);
		}
	}
}
