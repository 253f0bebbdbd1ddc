// Stand-in for the SIP engine's account credentials: in memory, no network.
package org.lanremex.core;

public class LanremexAuthInfo {
	final String username, password, realm;

	LanremexAuthInfo(String username, String password, String realm) {
		this.username = username;
		this.password = password;
		this.realm = realm;
	}
}
