// Stand-in for the SIP engine's call direction: in memory, no network.
package org.lanremex.core;

public enum CallDirection {
	Incoming, Outgoing
}
