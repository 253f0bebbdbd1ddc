// Stand-in for the SIP engine's event listener interface: in memory, no network.
package org.lanremex.core;

public interface LanremexCoreListener {
	void globalState(LanremexCore lc, LanremexCore.GlobalState state, String message);
	void registrationState(LanremexCore lc, LanremexProxyConfig cfg, LanremexCore.RegistrationState state, String message);
	void callState(LanremexCore lc, LanremexCall call, LanremexCall.State state, String message);
	void callEncryptionChanged(LanremexCore lc, LanremexCall call, boolean encrypted, String authenticationToken);
	void messageReceived(LanremexCore lc, LanremexChatRoom cr, LanremexChatMessage message);
	void displayStatus(LanremexCore lc, String message);
}
