// Stand-in for the SIP engine's presence buddy: in memory, no network.
package org.lanremex.core;

import java.io.Serializable;

public class LanremexFriend implements Serializable {
	private static final long serialVersionUID = 1L;
	private LanremexAddress address;
	private OnlineStatus status;

	public LanremexAddress getAddress() {
		return address;
	}

	public OnlineStatus getStatus() {
		return status;
	}
}
