/*
 * Static helpers that report connectivity, mobile data and Wi-Fi state from system services cached
 * by init, and warn the user with toasts or a dialog. init stores the application context, fetches
 * the connectivity, Wi-Fi and telephony managers, and registers a listener for signal strength and
 * data connection changes. Until init runs, the manager fields are null and most query methods
 * fall back to false, 0, null or an empty string. testNetwork and the signal listener build their
 * messages on these query methods.
 */
package org.lanremex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * 网络相关工具类
 * 
 */
public class NetWorkUtils {
	/**
	 * Non-null only after init; NetworkStateChangedReceiver reads it through getContext to tell
	 * whether init has run.
	 */
	private static Context context;
	private static ConnectivityManager cm;
	private static WifiManager wm;
	private static TelephonyManager tm;

	public static String NET_CONN_TYPE_2G = "2G";
	public static String NET_CONN_TYPE_3G = "3G";
	public static String NET_CONN_TYPE_4G = "4G";
	public static String NET_CONN_TYPE_UNKNOWN = "UNKNOWN";
	public static String NET_CONN_TYPE_WIFI = "Wifi";
	public static String NET_CONN_TYPE_OTHER = "Other";

	public static Context getContext() {
		return context;
	}

	/**
	 * 初始化
	 * 
	 * @param contextApplication
	 *            Context
	 */
	public static void init(Context contextApplication) {
		context = contextApplication;
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener below already exists here because static fields are set when the class
		// loads, before any static method runs; it starts getting callbacks only from this call
		// on.
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	private static PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			int asu = signalStrength.getGsmSignalStrength();
			// Example: asu 10 gives -113 + 20 = -93 dBm, below -90, so a low-signal toast appears
			// while mobile data is connected; asu 12 gives -89 and shows nothing.
			int dbm = -113 + 2 * asu;
			//将asu转换为dbm值,dbm = -113 + 2*asu
			if(NetWorkUtils.isMobileNetConnected() && dbm < -90) {
				ToastUtil.showLong("移动网络信号太低");
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			// 当连接网络状态改变，比如3g切换、连接切换之类的状态改变时，将会导致这个函数调用
			// networkType可以具体到EDGE什么的
			super.onDataConnectionStateChanged(state, networkType);
		}
	};

	/**
	 * Needs init first, since it reads strings through the stored context. With an active network
	 * it toasts the connection type. Otherwise it asks whether to open settings, picking the Wi-Fi
	 * settings screen when Wi-Fi is switched on and the general settings screen otherwise.
	 */
	public static void testNetwork(final Activity activity) {
		boolean networkOk = isNetworkAvailable();
		if (networkOk) {
			String connType = getNetConnType();
			String text = String.format(
					context.getString(R.string.connected_to_network), connType);
			ToastUtil.showLong(text);
		} else {
			// Read once before the dialog opens, so the OK button acts on the state at that
			// moment, not when it is tapped.
			final boolean isWifiEnabled = isWifiEnabled();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle("网络无连接").setMessage("是否打开网络设置？");
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							if (isWifiEnabled)
								intent = new Intent(
										Settings.ACTION_WIFI_SETTINGS);
							else
								intent = new Intent(Settings.ACTION_SETTINGS);
							activity.startActivity(intent);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.create().show();
		}

	}

	/**
	 * 有无活动的网络连接(Wifi或3G等)
	 */
	public static NetworkInfo getActiveNetworkInfo() {
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable() {
		final NetworkInfo info = getActiveNetworkInfo();
		// Available only means the network could be used; isNetworkConnected also requires an
		// established connection.
		return info == null ? false : info.isAvailable();
	}

	/**
	 * 网络是否已连接
	 */
	public static boolean isNetworkConnected() {
		final NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isAvailable() && info.isConnected();
	}

	/**
	 * 是否已连接Wifi
	 */
	public static boolean isWifiNetConnected() {
		if (cm == null)
			return false;

		final NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info == null ? false : info.isConnected();
	}

	/**
	 * 是否已连接移动网络
	 */
	public static boolean isMobileNetConnected() {
		if (cm == null)
			return false;

		final NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info == null ? false : info.isConnected();
	}

	/**
	 * 移动网络连接状态: 已连接|断开|正连接|暂停
	 */
	public static String getMobileDataState() {
		if (tm == null)
			return "";

		final int state = tm.getDataState();
		return getMobileDataState(state);
	}

	private static String getMobileDataState(int state) {
		switch (state) {
		case TelephonyManager.DATA_DISCONNECTED:
			return "disconnected";
		case TelephonyManager.DATA_CONNECTING:
			return "connecting";
		case TelephonyManager.DATA_CONNECTED:
			return "connected";
		case TelephonyManager.DATA_SUSPENDED:
			return "suspend";
		default:
			return "";
		}
	}

	/**
	 * 网络类型
	 */
	public static String getNetConnType() {
		final NetworkInfo info = getActiveNetworkInfo();
		if (info == null)
			return "";

		final int type = info.getType();
		// Wi-Fi maps to "Wifi", mobile to a generation label taken from the subtype, any other
		// type to "Other"; with no active network the result is empty.
		return type == ConnectivityManager.TYPE_WIFI ? NET_CONN_TYPE_WIFI
				: type == ConnectivityManager.TYPE_MOBILE ? getNetConnMobileType(info
						.getSubtype()) : NET_CONN_TYPE_OTHER;
	}

	/**
	 * Groups radio subtypes by generation, for example HSDPA gives "3G" and LTE gives "4G";
	 * subtypes not listed give an empty string, while NETWORK_TYPE_UNKNOWN gives "UNKNOWN".
	 */
	public static String getNetConnMobileType(int subType) {
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return NET_CONN_TYPE_UNKNOWN;
		// 2G
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NET_CONN_TYPE_2G;
		// 3G
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return NET_CONN_TYPE_3G;
		// 4G
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NET_CONN_TYPE_4G;
		default:
			return "";
		}
	}

	public static WifiInfo getWifiInfo() {
		return (wm == null) ? null : wm.getConnectionInfo();
	}

	public static boolean isWifiEnabled() {
		return (wm == null) ? false : wm.isWifiEnabled();
	}

	public static int getWifiRssi() {
		final WifiInfo info = getWifiInfo();
		return info == null ? 0 : info.getRssi();
	}

	public static int getWifiRssiLevel() {
		// Buckets the RSSI into four levels, 0 to 3, with 0 the weakest;
		// NetworkStateChangedReceiver treats level 0 as low signal.
		return WifiManager.calculateSignalLevel(getWifiRssi(), 4);
	}

	public static int getWifiLinkSpeed() {
		final WifiInfo info = getWifiInfo();
		return info == null ? 0 : info.getLinkSpeed();
	}

	public static String getWifiSsid() {
		final WifiInfo info = getWifiInfo();
		return info == null ? "" : info.getSSID();
	}

	/**
	 * Turns the Wi-Fi enablement state into a lowercase word; a value outside the five listed
	 * constants, or a call before init, yields an empty string.
	 */
	public static String getWifiState() {
		if (wm == null)
			return "";

		final int state = wm.getWifiState();
		switch (state) {
		case WifiManager.WIFI_STATE_DISABLING:
			return "disabling";
		case WifiManager.WIFI_STATE_DISABLED:
			return "disabled";
		case WifiManager.WIFI_STATE_ENABLING:
			return "enabling";
		case WifiManager.WIFI_STATE_ENABLED:
			return "enabled";
		case WifiManager.WIFI_STATE_UNKNOWN:
			return "unknown";
		default:
			return "";
		}
	}

}
