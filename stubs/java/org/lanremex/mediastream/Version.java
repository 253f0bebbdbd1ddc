// Stand-in for the media library's SDK version helper.
package org.lanremex.mediastream;

import android.os.Build;

public class Version {
	public static boolean sdkAboveOrEqual(int version) {
		return Build.VERSION.SDK_INT >= version;
	}

	public static boolean sdkStrictlyBelow(int version) {
		return Build.VERSION.SDK_INT < version;
	}
}
