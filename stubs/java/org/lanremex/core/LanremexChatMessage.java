// Stand-in for the SIP engine's chat message: in memory, no network.
package org.lanremex.core;

import java.nio.charset.Charset;

public class LanremexChatMessage {
	public enum State {
		Idle, InProgress, Delivered, NotDelivered
	}

	public interface StateListener {
		void onLanremexChatMessageStateChanged(LanremexChatMessage msg, State state);
	}

	private final byte[] text;
	private final LanremexAddress from;
	private String externalBodyUrl;
	int type, burnDuration;
	State state = State.Idle;

	LanremexChatMessage(byte[] text, LanremexAddress from) {
		this.text = text;
		this.from = from;
	}

	/** The text bytes as sent (the app sends GBK). */
	public byte[] getTextBytes() {
		return text;
	}

	public String getText() {
		return new String(text, Charset.forName("GBK"));
	}

	/** The sender of a received message; null for one created here. */
	public LanremexAddress getFrom() {
		return from;
	}

	public String getExternalBodyUrl() {
		return externalBodyUrl;
	}

	public void setExternalBodyUrl(String url) {
		externalBodyUrl = url;
	}

	/** 0 plain, 1 burn after reading. */
	public int getType() {
		return type;
	}

	/** Seconds a burn-after-reading message stays readable. */
	public int getBurnDuration() {
		return burnDuration;
	}
}
