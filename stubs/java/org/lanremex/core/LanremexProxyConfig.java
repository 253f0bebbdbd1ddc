// Stand-in for the SIP engine's account/registrar settings: in memory, no network; sign-in always accepts.
package org.lanremex.core;

public class LanremexProxyConfig {
	final String identity, proxy, route;
	int expires = 3600;
	boolean register, editing;
	LanremexCore core;
	LanremexCore.RegistrationState state = LanremexCore.RegistrationState.RegistrationNone;

	LanremexProxyConfig(String identity, String proxy, String route, boolean register) {
		this.identity = identity;
		this.proxy = proxy;
		this.route = route;
		this.register = register;
	}

	public void edit() {
		editing = true;
	}

	/** Applies the edit; a config added to a core with register enabled then registers. */
	public void done() {
		editing = false;
		// Registers at once and always succeeds; a SIP REGISTER proper awaits the registrar and
		// can fail.
		if (core != null && register) core.register(this);
	}

	public void setExpires(int seconds) {
		expires = seconds;
	}

	public void enableRegister(boolean enabled) {
		register = enabled;
	}

	public boolean isRegistered() {
		return state == LanremexCore.RegistrationState.RegistrationOk;
	}
}
