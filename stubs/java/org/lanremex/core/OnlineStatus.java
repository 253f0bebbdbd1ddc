// Stand-in for the SIP engine's presence status: in memory, no network.
package org.lanremex.core;

public enum OnlineStatus {
	Offline, Online
}
