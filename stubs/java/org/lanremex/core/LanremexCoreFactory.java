// Stand-in for the SIP engine's factory: in memory, no network.
package org.lanremex.core;

public class LanremexCoreFactory {
	private static final LanremexCoreFactory instance = new LanremexCoreFactory();

	public static LanremexCoreFactory instance() {
		return instance;
	}

	public LanremexCore createLanremexCore(LanremexCoreListener listener) {
		return new LanremexCore(listener);
	}

	public LanremexAuthInfo createAuthInfo(String username, String password, String realm) {
		return new LanremexAuthInfo(username, password, realm);
	}

	/** identity is "sip:user@domain". */
	public LanremexProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
			throws LanremexCoreException {
		if (identity == null || !identity.startsWith("sip:") || identity.indexOf('@') < 0)
			throw new LanremexCoreException("Bad identity " + identity);
		return new LanremexProxyConfig(identity, proxy, route, enableRegister);
	}
}
