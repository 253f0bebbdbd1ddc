// Stand-in for the SIP engine's call log entry: in memory, no network.
package org.lanremex.core;

public class LanremexCallLog {
	public enum CallStatus {
		Success, Aborted, Missed, Declined
	}

	CallStatus status;

	LanremexCallLog(CallStatus status) {
		this.status = status;
	}

	public CallStatus getStatus() {
		return status;
	}
}
