package org.lanremex;

import org.lanremex.core.LanremexCore;
import org.lanremex.core.LanremexCoreException;
import org.lanremex.core.LanremexCoreFactory;
import org.lanremex.core.LanremexProxyConfig;

public class LoginUtils {
	
	public static boolean login(String username, String password, String domain) {
		boolean result = true;
		LanremexCore gc = LanremexManager.getLcIfManagerNotDestroyedOrNull();
		if (gc == null) return false;
		LanremexCoreFactory gcf = LanremexCoreFactory.instance();
		// Removes all existing accounts and proxies, so only this login remains registered.
		gc.clearAuthInfos();
		gc.clearProxyConfigs();
		
		String IPAddress = domain;
		String sipAddress = "sip:" + username + "@" + IPAddress;
		
		try {
			// Without a username or password, no auth info is added, but the proxy is still
			// configured.
			if (username != null && password != null) {
				gc.addAuthInfo(gcf.createAuthInfo(username, password, null));
			}
			LanremexProxyConfig prxCfg = gcf.createProxyConfig(sipAddress, IPAddress, null, true);
			
			// Changes between edit() and done() are applied together, after the proxy becomes the
			// default.
			prxCfg.edit();
			prxCfg.setExpires(30);
			prxCfg.enableRegister(true);
			
			gc.addProxyConfig(prxCfg);
			gc.setDefaultProxyConfig(prxCfg);
			
			prxCfg.done();
		} catch (LanremexCoreException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
		
	}
}
