// Stand-in for the SIP engine's call parameters: in memory, no network.
package org.lanremex.core;

import java.util.Map;

public class LanremexCallParams {
	private boolean video, lowBandwidth;
	private Map<String, Object> secretInfo;

	public boolean getVideoEnabled() {
		return video;
	}

	public void setVideoEnabled(boolean enabled) {
		video = enabled;
	}

	public void enableLowBandwidth(boolean enabled) {
		lowBandwidth = enabled;
	}

	/** The end-to-end key data of a crypto call (keys vI, idR, pkR, pkI). */
	public void setSecretInfo(Map<String, Object> info) {
		secretInfo = info;
	}

	LanremexCallParams copy() {
		LanremexCallParams p = new LanremexCallParams();
		p.video = video;
		p.lowBandwidth = lowBandwidth;
		p.secretInfo = secretInfo;
		return p;
	}
}
