// Stand-in for the SIP engine's checked exception: in memory, no network.
package org.lanremex.core;

public class LanremexCoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public LanremexCoreException(String message) {
		super(message);
	}
}
