/*
 * Broadcast receiver that turns connectivity and Wi-Fi signal broadcasts into toasts, reading the
 * real state through NetWorkUtils and doing nothing until NetWorkUtils has been initialised. The
 * last seen connection kind is kept in a static field, so a connectivity toast appears only when
 * that kind changes.
 */
package org.lanremex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class NetworkStateChangedReceiver extends BroadcastReceiver {
	private static int STATUS_NONE = 0;
	private static int STATUS_MOBILE = 1;
	private static int STATUS_WIFI = 2;
	
	/**
	 * Static so it persists across receiver instances in the process; it starts as none, so the
	 * first broadcast with Wi-Fi or mobile connected shows a toast.
	 */
	private static int status = STATUS_NONE; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetWorkUtils.getContext() != null) { // NetWorkUtils已初始化
			final String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				final boolean networkOk = NetWorkUtils.isNetworkAvailable();
				final boolean wifiNetConnected = NetWorkUtils.isWifiNetConnected();
				final boolean mobileNetConnected = NetWorkUtils.isMobileNetConnected();
				String extInfo = NetWorkUtils.getNetConnType(); // 并非Android官方定义的extInfo内容

				// Wi-Fi wins when both report connected. Example: Wi-Fi drops while mobile stays
				// up, status goes from 2 to 1, and the connected toast names the new type.
				int newStatus = STATUS_NONE;
				if (wifiNetConnected) {
					newStatus = STATUS_WIFI;
				} else if (mobileNetConnected) {
					newStatus = STATUS_MOBILE;
				} 
				
				// 仅在连接状态变化时提示
				if (status != newStatus) {
					if (networkOk) {
						String content = String.format(
								context.getString(R.string.connected_to_network),
								extInfo);
						ToastUtil.showLong(content);
					} else {
						ToastUtil.showLong(R.string.error_network_unreachable);
					}
				}
				
				status = newStatus;
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// 不处理
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// 不处理
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				// RSSI(接收信号强度指示)改变
				int speed = NetWorkUtils.getWifiLinkSpeed();
				int rssi = NetWorkUtils.getWifiRssi();
				int rssiLevel = NetWorkUtils.getWifiRssiLevel();
				String content = String.format("speed=%d,rssi=%d,level=%d", speed, rssi, rssiLevel);
				// Level 0 of the four-level scale triggers the low-signal warning.
				if (rssiLevel <= 0) {
					ToastUtil.showLong(R.string.network_wifi_low_signal);
					System.out.println("level <= 0");
					return;
				}
			}
		}

		
		
	}
}
