/*
 * Keeps one process-wide holder of the app's default SharedPreferences, built on the first
 * getInstance call and returned unchanged to every later caller.
 */
package org.lanremex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 预先加载默认的 SharedPreferences，供服务启动时调用。
 */
public class LanremexPreferenceManager {
	private static LanremexPreferenceManager instance;
	private SharedPreferences mPref;

	private LanremexPreferenceManager(Context c) {
		mPref = PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static synchronized LanremexPreferenceManager getInstance(Context c) {
		// The application context is stored rather than the caller's, so the singleton, which
		// lives as long as the process, never holds on to an Activity; the synchronized method
		// keeps two threads from building two instances.
		if (instance == null) instance = new LanremexPreferenceManager(c.getApplicationContext());
		return instance;
	}
}
