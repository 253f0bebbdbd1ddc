/*
 * Replaces all credentials and proxy configs in the core with one SIP account,
 * "sip:username@domain", registering with a 30-second expiry. Returns false if no core is
 * available or a core call throws.
 */
package org.lanremex;

import org.lanremex.core.LanremexCore;
import org.lanremex.core.LanremexCoreException;
import org.lanremex.core.LanremexCoreFactory;
import org.lanremex.core.LanremexProxyConfig;

public class LoginUtils {
	
	public static boolean login(String username, String password, String domain) {
		boolean result = true;
		LanremexCore lc = LanremexManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) return false;
		LanremexCoreFactory lcFactory = LanremexCoreFactory.instance();
		lc.clearAuthInfos();
		lc.clearProxyConfigs();
		
		String sipAddress = "sip:" + username + "@" + domain;
		
		try {
			// Without both a username and a password no auth info is added, but the proxy config
			// is still registered.
			if (username != null && password != null) {
				lc.addAuthInfo(lcFactory.createAuthInfo(username, password, null));
			}
			LanremexProxyConfig prxCfg = lcFactory.createProxyConfig(sipAddress, domain, null, true);
			
			// Changes go between edit() and done(), which applies them.
			prxCfg.edit();
			prxCfg.setExpires(30);
			prxCfg.enableRegister(true);
			
			lc.addProxyConfig(prxCfg);
			lc.setDefaultProxyConfig(prxCfg);
			
			prxCfg.done();
		} catch (LanremexCoreException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
		
	}
}
