/*
 * Refreshes the account registrations on each keep-alive broadcast, but only while a manager
 * instance exists; otherwise the broadcast is ignored.
 */
package org.lanremex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 保活闹钟（LanremexService 每 10 分钟触发）的接收者：刷新注册，使账号保持在线。
 */
public class KeepAliveHandler extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (LanremexManager.isInstanciated()) LanremexManager.getLc().refreshRegisters();
	}
}
