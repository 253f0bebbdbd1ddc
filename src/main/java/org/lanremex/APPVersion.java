/*
 * Reads the installed app's versionName from the package manager, for display only.
 */
package org.lanremex;

import android.content.Context;
import android.content.pm.PackageManager;

public class APPVersion {

	// 清单中的 versionName，取不到时为空串
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
