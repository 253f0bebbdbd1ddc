/*
 * Turns the core's keep-alive on when the screen turns on and off when it turns off, and only logs
 * when the service is not ready.
 */
package org.lanremex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.lanremex.mediastream.Log;

public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Keep-alive is only needed while the screen is on
    	if (!LanremexService.isReady()) {
    		Log.i("Keep alive broadcast received while Lanremex service not ready");
    	} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
    		LanremexManager.getLc().enableKeepAlive(true);
    	} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
    		LanremexManager.getLc().enableKeepAlive(false);
    	}
    }
}
