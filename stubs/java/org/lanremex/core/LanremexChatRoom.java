// Stand-in for the SIP engine's chat room with one peer: in memory, no network; every send is delivered, reported
// later on the main thread as the engine's loop would.
package org.lanremex.core;

public class LanremexChatRoom {
	private final LanremexAddress peer;

	LanremexChatRoom(LanremexAddress peer) {
		this.peer = peer;
	}

	public LanremexAddress getPeerAddress() {
		return peer;
	}

	public LanremexChatMessage createLanremexChatMessage(String text) {
		return new LanremexChatMessage(text.getBytes(java.nio.charset.Charset.forName("GBK")));
	}

	public LanremexChatMessage createLanremexChatMessage(byte[] text) {
		return new LanremexChatMessage(text);
	}

	public void sendMessage(LanremexChatMessage msg, LanremexChatMessage.StateListener listener) {
		sendMessage(msg, listener, null, 0, 0, 0);
	}

	/** pk is the peer's public key (the peer here has none to decrypt with, so it is not used). */
	public void sendMessage(LanremexChatMessage msg, LanremexChatMessage.StateListener listener, byte[] pk, int type,
			int burnMode, int duration) {
		msg.type = type;
		msg.burnDuration = duration;
		// Always reports Delivered, never NotDelivered; a SIP MESSAGE proper waits on the peer's
		// reply and may fail.
		new android.os.Handler(android.os.Looper.getMainLooper())
				.post(() -> listener.onLanremexChatMessageStateChanged(msg, LanremexChatMessage.State.Delivered));
	}
}
