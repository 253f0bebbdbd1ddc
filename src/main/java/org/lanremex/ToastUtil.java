/*
 * Shows toasts from any thread by posting to a static Handler, and reuses one Toast so new text
 * replaces the visible one instead of queuing another. init must supply the Context before any
 * show call.
 */
package org.lanremex;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Bound to the Looper of the thread that first loads this class, and every toast is shown on
	 * that thread.
	 */
	private static Handler handler = new Handler();
	private static Context context;
	private static Toast toast;
	
	public static void init(Context c){
		context = c;
	}
	
	public static void showShort(int resId) {
		showShort(context.getString(resId));
	}
	
	public static void showShort(String text) {
		show(text, Toast.LENGTH_SHORT);
	}

	public static void showLong(int resId) {
		showLong(context.getString(resId));
	}
	
	public static void showLong(String text) {
		show(text, Toast.LENGTH_LONG);
	}

	public static void show(final String text, final int duration) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if(toast==null){
					toast = Toast.makeText(context, text, duration);
				}
				else{ 
					toast.setText(text);
					toast.setDuration(duration);
				}
				toast.show();
			}
		});
	}
}
