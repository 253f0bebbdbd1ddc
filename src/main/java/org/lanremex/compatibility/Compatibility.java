/*
 * Wraps notifications, the clipboard and display rotation. All notifications come from one builder
 * that puts them in a single app channel where the API requires one.
 */
package org.lanremex.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import org.lanremex.R;

/**
 * 通知、剪贴板与屏幕方向的系统接口封装
 */
public class Compatibility {
	private static final String CHANNEL_ID = "lanremex";

	// Android 8.0 起通知须属于一个渠道，首次使用时创建
	private static Notification.Builder builder(Context context, String title, String text, int icon, PendingIntent intent) {
		Notification.Builder b;
		// On API 26 and later a notification needs a channel. The channel is created only if it
		// does not exist yet, so repeat calls reuse it.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(CHANNEL_ID) == null)
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(context, CHANNEL_ID);
		} else {
			b = new Notification.Builder(context);
		}
		return b.setContentTitle(title).setContentText(text).setSmallIcon(icon).setContentIntent(intent).setWhen(System.currentTimeMillis());
	}

	public static Notification createInCallNotification(Context context, String title, String msg, int iconID, Bitmap contactIcon, PendingIntent intent) {
		// An ongoing notification cannot be swiped away by the user.
		return builder(context, title, msg, iconID, intent).setLargeIcon(contactIcon).setOngoing(true).build();
	}

	public static Notification createMissedCallNotification(Context context, String title, String text, int iconID, Bitmap contactIcon, PendingIntent intent) {
		// Auto-cancel removes the notification when it is tapped.
		return builder(context, title, text, iconID, intent).setLargeIcon(contactIcon).setAutoCancel(true).build();
	}

	public static Notification createMessageNotification(Context context, String title, String msg, int iconID, Bitmap contactIcon, PendingIntent intent) {
		// The ticker repeats the title, and like the missed-call notice this one clears when
		// tapped.
		return builder(context, title, msg, iconID, intent).setLargeIcon(contactIcon).setTicker(title).setAutoCancel(true).build();
	}

	// 给已有的 Notification 填上标题、内容和点击意图
	public static void setNotificationLatestEventInfo(Notification notif, Context context, String title, String content, PendingIntent intent) {
		// The title and text are written into the existing notification's extras and content
		// intent, not rebuilt through a builder.
		notif.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notif.extras.putCharSequence(Notification.EXTRA_TEXT, content);
		notif.contentIntent = intent;
	}

	public static void copyTextToClipboard(Context context, String msg) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("Message", msg));
	}

	// 屏幕旋转角度（度）
	public static int getRotation(Display display) {
		// Surface rotation constants are converted to degrees, and any other value, including
		// ROTATION_0, gives 0.
		switch (display.getRotation()) {
		case Surface.ROTATION_90: return 90;
		case Surface.ROTATION_180: return 180;
		case Surface.ROTATION_270: return 270;
		default: return 0;
		}
	}
}
