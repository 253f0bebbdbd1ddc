// Stand-in for the SIP/VoIP engine's core: accounts, calls, call logs and chat in memory, no network.
// Events go to the listener synchronously, in order, on the thread that called the core.
package org.lanremex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanremex.core.LanremexCall.State;
import org.lanremex.core.LanremexCallLog.CallStatus;

public class LanremexCore {
	public enum GlobalState {
		GlobalOff, GlobalOn, GlobalShutdown
	}

	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationFailed
	}

	public enum EcCalibratorStatus {
		Done, Failed, DoneNoEcho
	}

	public enum MediaEncryption {
		None, SRTP, ZRTP
	}

	public static class Transports {
		public int udp, tcp, tls;

		public Transports() {
		}

		public Transports(Transports t) {
			udp = t.udp;
			tcp = t.tcp;
			tls = t.tls;
		}
	}

	private final LanremexCoreListener listener;
	private final List<LanremexAuthInfo> authInfos = new ArrayList<LanremexAuthInfo>();
	private final List<LanremexProxyConfig> proxyConfigs = new ArrayList<LanremexProxyConfig>();
	private LanremexProxyConfig defaultProxyConfig;
	private final List<LanremexCall> calls = new ArrayList<LanremexCall>();
	private final List<LanremexCallLog> callLogs = new ArrayList<LanremexCallLog>();
	private final Map<String, LanremexChatRoom> chatRooms = new HashMap<String, LanremexChatRoom>();
	private final Transports transports = new Transports();
	private MediaEncryption mediaEncryption = MediaEncryption.None;
	private OnlineStatus presence = OnlineStatus.Offline;
	private boolean speaker, micMuted, keepAlive, networkReachable = true, ipv6, videoCapture, videoDisplay;
	private boolean sipInfoDtmf, rfc2833Dtmf = true;
	private String stunServer, secretUser, secretPassword;
	private int rotation;

	LanremexCore(LanremexCoreListener listener) {
		this.listener = listener;
		transports.udp = 5060;
		listener.globalState(this, GlobalState.GlobalOn, "Ready");
	}

	public void destroy() {
		terminateAllCalls();
		listener.globalState(this, GlobalState.GlobalShutdown, "Shutdown");
		listener.globalState(this, GlobalState.GlobalOff, "Off");
	}

	// ---- accounts ----
	public void clearAuthInfos() {
		authInfos.clear();
	}

	public void addAuthInfo(LanremexAuthInfo info) {
		authInfos.add(info);
	}

	public void clearProxyConfigs() {
		for (LanremexProxyConfig cfg : proxyConfigs) {
			cfg.core = null;
			cfg.state = RegistrationState.RegistrationNone;
		}
		proxyConfigs.clear();
		defaultProxyConfig = null;
	}

	/** Registers it at once when register is enabled and no edit() is pending (else on done()). */
	public void addProxyConfig(LanremexProxyConfig cfg) {
		cfg.core = this;
		proxyConfigs.add(cfg);
		if (cfg.register && !cfg.editing) register(cfg);
	}

	public void setDefaultProxyConfig(LanremexProxyConfig cfg) {
		defaultProxyConfig = cfg;
	}

	public LanremexProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	/** Registers again every config with register enabled (keep-alive, network back). */
	public void refreshRegisters() {
		for (LanremexProxyConfig cfg : new ArrayList<LanremexProxyConfig>(proxyConfigs))
			if (cfg.register) register(cfg);
	}

	void register(LanremexProxyConfig cfg) {
		cfg.state = RegistrationState.RegistrationProgress;
		listener.registrationState(this, cfg, cfg.state, "Registration in progress");
		cfg.state = RegistrationState.RegistrationOk;
		// Registration here always ends RegistrationOk, reported synchronously right after
		// RegistrationProgress, and nothing is sent to cfg.proxy; a SIP REGISTER proper waits for
		// the registrar's reply and can end RegistrationFailed, which this stub never reports.
		listener.registrationState(this, cfg, cfg.state, "Registration successful");
		listener.displayStatus(this, "Registration on " + cfg.proxy + " successful");
	}

	public void initLocalSecretInfo(String user, String password) {
		secretUser = user;
		secretPassword = password;
	}

	// ---- calls ----
	public LanremexCallParams createDefaultCallParameters() {
		LanremexCallParams p = new LanremexCallParams();
		p.setVideoEnabled(videoCapture && videoDisplay);
		return p;
	}

	/** destination: "number@domain" or "sip:number@domain"; one with no number is refused. The peer answers at once. */
	public LanremexCall inviteWithParams(String destination, LanremexCallParams params) throws LanremexCoreException {
		LanremexAddress to = destination == null ? null : new LanremexAddress(destination);
		if (to == null || to.getUserName().length() == 0) throw new LanremexCoreException("Bad destination " + destination);
		LanremexCall call = newCall(CallDirection.Outgoing, to, params.copy());
		state(call, State.OutgoingInit, "Starting outgoing call");
		state(call, State.OutgoingProgress, "Outgoing call in progress");
		call.remoteParams = params.copy();
		// The peer answers at once: the call goes from OutgoingProgress straight to Connected and
		// StreamsRunning inside this call, with our own offer copied as the peer's answer. A SIP
		// INVITE proper waits for the callee, who may refuse or never answer; this stub never
		// rings, declines or fails a call to a valid destination.
		connect(call);
		return call;
	}

	public void acceptCallWithParams(LanremexCall call, LanremexCallParams params) throws LanremexCoreException {
		if (call == null || call.state != State.IncomingReceived) throw new LanremexCoreException("No incoming call to accept");
		if (params != null) call.params = params.copy();
		connect(call);
	}

	public void terminateCall(LanremexCall call) {
		if (!calls.contains(call)) return;
		if (call.state == State.IncomingReceived) call.log.status = CallStatus.Declined;
		end(call, "Call terminated");
	}

	public void terminateAllCalls() {
		for (LanremexCall call : getCalls()) terminateCall(call);
	}

	public int resumeCall(LanremexCall call) {
		if (call.state != State.Paused) return -1;
		state(call, State.StreamsRunning, "Streams running");
		return 0;
	}

	public int updateCall(LanremexCall call, LanremexCallParams params) {
		if (params != null) call.params = params.copy();
		return 0;
	}

	/** Leaves a remote update pending; only a call in CallUpdatedByRemote has one. */
	public void deferCallUpdate(LanremexCall call) throws LanremexCoreException {
		if (call.state != State.CallUpdatedByRemote) throw new LanremexCoreException("No update to defer");
	}

	public LanremexCall[] getCalls() {
		return calls.toArray(new LanremexCall[0]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	/** The latest call past ringing, or the ringing call when there is no other. */
	public LanremexCall getCurrentCall() {
		LanremexCall cur = null;
		for (LanremexCall c : calls)
			if (cur == null || c.state != State.IncomingReceived) cur = c;
		return cur;
	}

	public boolean isIncall() {
		for (LanremexCall c : calls)
			if (c.state != State.IncomingReceived) return true;
		return false;
	}

	public boolean isInComingInvitePending() {
		for (LanremexCall c : calls)
			if (c.state == State.IncomingReceived) return true;
		return false;
	}

	/** This engine holds no conferences. */
	public boolean isInConference() {
		return false;
	}

	public void sendDtmf(char digit) {
		LanremexCall c = getCurrentCall();
		if (c != null && c.state == State.StreamsRunning) c.addDtmf(digit);
	}

	public void enableSpeaker(boolean enabled) {
		speaker = enabled;
	}

	public boolean isSpeakerEnabled() {
		return speaker;
	}

	public void muteMic(boolean muted) {
		micMuted = muted;
	}

	public boolean isMicMuted() {
		return micMuted;
	}

	/** Newest first. */
	public LanremexCallLog[] getCallLogs() {
		return callLogs.toArray(new LanremexCallLog[0]);
	}

	public void removeCallLog(LanremexCallLog log) {
		callLogs.remove(log);
	}

	private LanremexCall newCall(CallDirection dir, LanremexAddress remote, LanremexCallParams params) {
		LanremexCall call = new LanremexCall(dir, remote, params, videoCapture);
		calls.add(call);
		callLogs.add(0, call.log);
		return call;
	}

	private void connect(LanremexCall call) {
		call.log.status = CallStatus.Success;
		state(call, State.Connected, "Connected");
		call.runningSince = System.currentTimeMillis();
		state(call, State.StreamsRunning, "Streams running");
		if (mediaEncryption != MediaEncryption.None) listener.callEncryptionChanged(this, call, true, null);
	}

	private void end(LanremexCall call, String message) {
		calls.remove(call);
		call.endedAt = System.currentTimeMillis();
		state(call, State.CallEnd, message);
		state(call, State.CallReleased, "Call released");
	}

	private void state(LanremexCall call, State s, String message) {
		call.state = s;
		listener.callState(this, call, s, message);
	}

	// ---- chat ----
	/** to: "number@domain" or "sip:number@domain". */
	public LanremexChatRoom getOrCreateChatRoom(String to) {
		LanremexAddress peer = new LanremexAddress(to);
		LanremexChatRoom room = chatRooms.get(peer.asStringUriOnly());
		if (room == null) chatRooms.put(peer.asStringUriOnly(), room = new LanremexChatRoom(peer));
		return room;
	}

	// ---- network side (the peer that isn't here): runs and tests call these, the app does not ----
	/** An INVITE from fromAddress ("sip:13900139000@127.0.0.1"): IncomingReceived, audio only. */
	public LanremexCall receiveCall(String fromAddress) {
		LanremexCall call = newCall(CallDirection.Incoming, new LanremexAddress(fromAddress), createDefaultCallParameters());
		call.remoteParams = new LanremexCallParams();
		state(call, State.IncomingReceived, "Incoming call");
		return call;
	}

	/** The peer hangs up or cancels: CallEnd then CallReleased (an unanswered call stays Missed). */
	public void receiveRemoteEnd(LanremexCall call) {
		if (calls.contains(call)) end(call, "Call ended");
	}

	public LanremexChatMessage receiveChatMessage(String fromAddress, byte[] text, int type, int burnDuration) {
		LanremexChatRoom room = getOrCreateChatRoom(fromAddress);
		LanremexChatMessage msg = new LanremexChatMessage(text);
		msg.type = type;
		msg.burnDuration = burnDuration;
		listener.messageReceived(this, room, msg);
		return msg;
	}

	// ---- settings and state ----
	public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
		presence = status;
	}

	public void enableKeepAlive(boolean enabled) {
		keepAlive = enabled;
	}

	public void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
	}

	public boolean isNetworkReachable() {
		return networkReachable;
	}

	public void setDeviceRotation(int rotation) {
		this.rotation = rotation;
	}

	public void enableIpv6(boolean enabled) {
		ipv6 = enabled;
	}

	public void enableVideo(boolean capture, boolean display) {
		videoCapture = capture;
		videoDisplay = display;
	}

	/** Every mode is accepted (no media flows here); a mode other than None is reported at StreamsRunning. */
	public boolean mediaEncryptionSupported(MediaEncryption menc) {
		return true;
	}

	public void setMediaEncryption(MediaEncryption menc) {
		mediaEncryption = menc;
	}

	public Transports getSignalingTransportPorts() {
		return new Transports(transports);
	}

	public void setSignalingTransportPorts(Transports t) {
		transports.udp = t.udp;
		transports.tcp = t.tcp;
		transports.tls = t.tls;
	}

	public void setStunServer(String server) {
		stunServer = server;
	}

	public void setUseSipInfoForDtmfs(boolean use) {
		sipInfoDtmf = use;
	}

	public void setUseRfc2833ForDtmfs(boolean use) {
		rfc2833Dtmf = use;
	}
}
