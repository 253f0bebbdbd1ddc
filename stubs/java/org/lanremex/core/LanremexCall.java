// Stand-in for the SIP engine's call: in memory, no network; one object per call, passed in every callback.
package org.lanremex.core;

public class LanremexCall {
	public enum State {
		IncomingReceived, OutgoingInit, OutgoingProgress, Connected, StreamsRunning, Pausing, Paused,
		PausedByRemote, CallUpdatedByRemote, Error, CallEnd, CallReleased
	}

	final CallDirection direction;
	final LanremexAddress remote;
	final LanremexCallLog log;
	final boolean camera;
	LanremexCallParams params, remoteParams;
	State state;
	long runningSince, endedAt;
	private long startTime;
	private boolean missed = true;
	private final StringBuilder dtmfs = new StringBuilder();

	LanremexCall(CallDirection direction, LanremexAddress remote, LanremexCallParams params, boolean camera) {
		this.direction = direction;
		this.remote = remote;
		this.params = params;
		this.camera = camera;
		log = new LanremexCallLog(direction == CallDirection.Incoming ? LanremexCallLog.CallStatus.Missed
				: LanremexCallLog.CallStatus.Aborted);
	}

	public State getState() {
		return state;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LanremexAddress getRemoteAddress() {
		return remote;
	}

	public LanremexCallLog getCallLog() {
		return log;
	}

	public LanremexCallParams getCurrentParamsCopy() {
		return params.copy();
	}

	/** The peer's offer (incoming) or answer (outgoing, once connected); null before. */
	public LanremexCallParams getRemoteParams() {
		return remoteParams;
	}

	public boolean cameraEnabled() {
		return camera;
	}

	/** Seconds since StreamsRunning, frozen when the call ends. */
	public int getDuration() {
		if (runningSince == 0) return 0;
		return (int) (((endedAt != 0 ? endedAt : System.currentTimeMillis()) - runningSince) / 1000);
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setIsMissedIncomingCall(boolean isMissed) {
		missed = isMissed;
	}

	public boolean isMissedIncomingCall() {
		return missed;
	}

	/** Network side: the DTMF digits sent to the peer during this call. */
	public String getSentDtmfs() {
		return dtmfs.toString();
	}

	void addDtmf(char c) {
		dtmfs.append(c);
	}
}
