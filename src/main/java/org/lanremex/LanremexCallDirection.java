/*
 * Direction of a call, either incoming or outgoing.
 */
package org.lanremex;

public enum LanremexCallDirection {
	INCOMING, OUTGOING,
}
