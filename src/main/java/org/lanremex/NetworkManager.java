/*
 * Broadcast receiver that passes each connectivity change on to LanremexManager, with the
 * no-connectivity flag read from the intent (false when absent), but only once the manager
 * instance exists; otherwise the broadcast is dropped.
 */
package org.lanremex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 
 * This class is meant to receive intents from Android system regarding network state.
 *
 */
public class NetworkManager extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false); 
    	
        if(LanremexManager.isInstanciated())
		{
			LanremexManager.getInstance().connectivityChanged(cm, noConnectivity);
		}

    }
}
