/*
 * Static access to the app's default shared preferences, keyed mostly by string resource IDs so
 * that keys and defaults live in resources. init must run first: it stores the context used to
 * resolve key and default resources, plus the preferences instance that the accessors use. Each
 * put method and each account helper builds an editor and commits it. The account helpers keep
 * username, password and domain under fixed keys.
 */
package org.lanremex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * 配置文件相关工具类
 *
 */
public class PreferencesUtil {
    private static Context context;
    private static Resources res;
    private static SharedPreferences pref;

    /**
     * 初始化
     * @param contextApplication Context
     */
    public static void init(Context contextApplication) {
        // Until this runs the fields stay null, and every accessor except getPref throws a
        // NullPointerException.
        context = contextApplication;
        res = context.getResources();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public static SharedPreferences getPref() {
        return pref;
    }
    
    public static boolean getBoolean(String strKey, boolean bDef) {
    	return pref.getBoolean(strKey, bDef);
    }
    
    public static boolean getBoolean(int idxKeyRes, boolean bDef) {
    	return pref.getBoolean(context.getString(idxKeyRes), bDef);
    }
    
    /**
     * Both the key and the default come from resources; the default is read as a boolean resource
     * rather than passed in.
     */
    public static boolean getBoolean(int idxKeyRes, int idxDefRes) {
    	return pref.getBoolean(context.getString(idxKeyRes), res.getBoolean(idxDefRes));
    }
    
    public static void putBoolean(int idxKeyRes, boolean bVal) {
    	// commit writes synchronously on the calling thread, and its success result is not passed
    	// back.
    	pref.edit().putBoolean(context.getString(idxKeyRes), bVal).commit();
    }
    
    public static long getLong(int idxKeyRes, long lDef) {
    	return pref.getLong(context.getString(idxKeyRes), lDef);
    }
    
    public static void putLong(int idxKeyRes, long lVal) {
    	pref.edit().putLong(context.getString(idxKeyRes), lVal).commit();
    }
    
    public static String getString(String strKey, String strDef) {
        return pref.getString(strKey, strDef);
    }
    
    public static String getString(int idxKeyRes, String strDef) {
        return pref.getString(context.getString(idxKeyRes), strDef);
    }
    
    public static String getString(int idxKeyRes, int idxDefRes) {
        return pref.getString(context.getString(idxKeyRes), context.getString(idxDefRes));
    }
    
    public static void putString(int idxKeyRes, String strVal) {
    	pref.edit().putString(context.getString(idxKeyRes), strVal).commit();
    }
    
    public static int getInt(int idxKeyRes, int nDef) {
        return pref.getInt(context.getString(idxKeyRes), nDef);
    }
    
    public static void putInt(int idxKeyRes, int nVal) {
    	pref.edit().putInt(context.getString(idxKeyRes), nVal).commit();
    }
    
    public static String getUsername() {
    	return getString(R.string.pref_username_key, "");
    }
    
    public static void saveUsername(String strUsername) {
    	putString(R.string.pref_username_key, strUsername);
    }
    
    public static String getPassword() {
    	return getString(R.string.pref_passwd_key, "");
    }
    
    public static void setPassword(String strPassword) {
    	putString(R.string.pref_passwd_key, strPassword);
    }
    
    /**
     * Falls back to the domain default from resources when nothing is stored.
     */
    public static String getDomain() {
    	return getString(R.string.pref_domain_key, R.string.pref_domain_default);
    }
    
    public static void setDomain(String strDomain) {
    	putString(R.string.pref_domain_key, strDomain);
    }
    
    public static String getBmsAddress() {
    	return getString(R.string.pref_bms_address_key, R.string.pref_bms_address_default);
    }
    
    public static void setBmsAddress(String strAddress) {
    	putString(R.string.pref_bms_address_key, strAddress);
    }

    /**
     * Blanks username and password in one commit but leaves the domain, so isAccountQuit reports
     * true afterwards while getDomain still returns the last domain.
     */
    public static void clearAccountInfo() {
        SharedPreferences.Editor editor = PreferencesUtil.getPref().edit();
        editor.putString(context.getString(R.string.pref_username_key), "");
        editor.putString(context.getString(R.string.pref_passwd_key), "");
        editor.commit();
    }

    /**
     * 保存账户信息
     *
     * @param strUsername
     */
    public static void saveAccountInfo(String strUsername, String strPassword, String strDomain) {
    	// All three values go into one editor and one commit, so they are stored together.
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putString(context.getString(R.string.pref_username_key), strUsername);
    	editor.putString(context.getString(R.string.pref_passwd_key), strPassword);
    	editor.putString(context.getString(R.string.pref_domain_key), strDomain);
    	editor.commit();
    }

    /**
     * True when the stored username is empty, including when none was ever saved, because
     * getUsername defaults to an empty string.
     */
    public static boolean isAccountQuit() {
        return PreferencesUtil.getUsername().isEmpty();
    }

    public static boolean isHaveRegisteredAccount() {
        return getBoolean(R.string.pref_have_registered_account, false);
    }

    public static void setHaveRegisteredAccount(boolean bHave) {
        putBoolean(R.string.pref_have_registered_account, bHave);
    }
}
