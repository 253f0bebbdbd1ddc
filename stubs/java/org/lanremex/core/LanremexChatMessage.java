// Stand-in for the SIP engine's chat message: in memory, no network.
package org.lanremex.core;

import java.nio.charset.Charset;

public class LanremexChatMessage {
	public enum State {
		Delivered, NotDelivered
	}

	public interface StateListener {
		void onLanremexChatMessageStateChanged(LanremexChatMessage msg, State state);
	}

	private final byte[] text;
	private String externalBodyUrl;
	int type, burnDuration;

	LanremexChatMessage(byte[] text) {
		this.text = text;
	}

	/** The text bytes as sent (the app sends GBK). */
	public byte[] getTextBytes() {
		return text;
	}

	public String getText() {
		return new String(text, Charset.forName("GBK"));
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
