// Stand-in for the SIP engine's address ("sip:user@domain"): in memory, no network.
package org.lanremex.core;

import java.io.Serializable;

public class LanremexAddress implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String userName, domain;

	/** Takes "sip:user@domain" or "user@domain". */
	public LanremexAddress(String address) {
		String a = address.trim();
		if (a.startsWith("sip:")) a = a.substring(4);
		int at = a.indexOf('@');
		userName = at < 0 ? a : a.substring(0, at);
		domain = at < 0 ? "" : a.substring(at + 1);
	}

	public String getUserName() {
		return userName;
	}

	public String asStringUriOnly() {
		return "sip:" + userName + "@" + domain;
	}
}
