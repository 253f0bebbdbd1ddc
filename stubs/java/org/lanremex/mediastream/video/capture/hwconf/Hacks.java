// Stand-in for the media library's per-device hardware table: asks Android for a built-in echo canceller.
package org.lanremex.mediastream.video.capture.hwconf;

import android.media.audiofx.AcousticEchoCanceler;

public class Hacks {
	public static boolean hasBuiltInEchoCanceller() {
		return AcousticEchoCanceler.isAvailable();
	}
}
