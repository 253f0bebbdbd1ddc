/*
 * Small static helpers for calls, addresses and connection speed, none of which keep any state
 * between calls.
 */
package org.lanremex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexCore;

public class LanremexUtils {

	public static List<LanremexCall> getLanremexCalls(LanremexCore lc) {
		// Arrays.asList returns a fixed-size view of the core's array, so it is copied into an
		// ArrayList that callers can add to or remove from.
		return new ArrayList<LanremexCall>(Arrays.asList(lc.getCalls()));
	}

	// "sip:13900139000@127.0.0.1" -> "13900139000"
	public static String getUsernameFromAddress(String address) {
		// address must not be null. With no "sip:" prefix nothing is cut, and with no '@' the
		// whole remainder is returned, so "1001" stays "1001".
		if (address.startsWith("sip:")) address = address.substring(4);
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	// 非移动网络（WiFi 等）及 3G 以上的移动网络算作宽带连接
	public static boolean isHighBandwidthConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) return false;
		// Any connected network that is not mobile counts as fast.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
		// Only the listed slow or unknown mobile subtypes return false. Every other subtype
		// returns true, including ones added to TelephonyManager later.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}
}
