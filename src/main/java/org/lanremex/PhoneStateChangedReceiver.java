/*
 * Broadcast receiver that follows the phone's own call state for LanremexManager: going off-hook
 * marks GSM as busy and asks the object from getLc to terminate all calls, returning to idle marks
 * GSM as idle, and ringing is only logged. Without a manager instance it just logs and returns.
 */
package org.lanremex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.lanremex.mediastream.Log;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (LanremexManager.isInstanciated()) {
			final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			System.out.println("...TelephonyManager.EXTRA_STATE=" + state);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				Log.e("来电话啦");
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				Log.e("摘机");
				LanremexManager.setGsmIdle(false);	
				LanremexManager.getLc().terminateAllCalls();
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				Log.e("挂机");
				LanremexManager.setGsmIdle(true);
			}
		} else {
			Log.i("GSM call state changed but manager not instantiated");
		}
	}

}
