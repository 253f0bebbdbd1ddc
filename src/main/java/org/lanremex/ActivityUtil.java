/*
 * Sends the user to the home screen with the launcher's MAIN/HOME intent, leaving the app's own
 * tasks as they were.
 */
package org.lanremex;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtil {

	// 回到桌面，应用留在后台
	public static void BackToHome(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
