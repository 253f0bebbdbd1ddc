/*
 * Base screen that tracks which screens are started and decides on each resume whether to show the
 * unlock screen. A shared synchronized list holds the screens between onResume and onStop. Static
 * flags shared by all screens carry visibility, the lock request and a one-shot skip after an
 * incoming call. Each resume registers the screen's class with the service as the one to launch on
 * incoming calls. It then starts the verify-secret screen unless locking is off or the screen is
 * exempt.
 */
package org.lanremex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GActivity extends FragmentActivity {

	private static List<GActivity> list = Collections
			.synchronizedList(new ArrayList<GActivity>());

	private static boolean isVisible = false;

	/**
	 * Set from outside through setLock; the lock screen can appear only while this is true.
	 */
	private static boolean LOCK = false;

	/**
	 * One-shot flag: when set, the next resume that would show the lock skips it and clears the
	 * flag.
	 */
	private static boolean noActivityVisibleAndIncomingReceived = false;

	/**
	 * True when no screen is between onResume and onStop.
	 */
	public static boolean noActivityVisible() {
		return list.isEmpty();
	}

	public static boolean isVisible() {
		return isVisible;
	}

	public static void setLock(boolean b) {
		LOCK = b;
	}

	public static boolean isLock() {
		return LOCK;
	}

	public static void setNoActivityVisibleAndIncomingReceived(boolean b) {
		noActivityVisibleAndIncomingReceived = b;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		// Prevents a duplicate entry when a screen resumes again without having stopped.
		if (!list.contains(this)) {
			list.add(this);
		}
		LockApplication();
	}

	public void LockApplication(){
		/** lock switch */
		boolean lockSwitch = PreferencesUtil.getBoolean(R.string.pref_lock_switch_key, R.bool.pref_lock_switch_default);
		/** password */
		String secret = PropertiesUtil.getUnLockValue();

		boolean showLock = true;

		Class<? extends Activity> currentClass = getClass();
		if (LanremexService.isReady()) {
			LanremexService.instance().setActivityToLaunchOnIncomingReceived(currentClass);
		}

		// Locking needs all three conditions: the switch is on, LOCK is set and the secret is
		// non-empty.
		if (!lockSwitch || !LOCK || secret.isEmpty()) {
			showLock = false;
		}

		/** on incoming call, in call, login, register or the verify secret screen itself, do not show lock interface */
		if (currentClass.equals(LanremexIncomingCallActivity.class)
				|| currentClass.equals(LanremexInCallActivity.class)
				|| currentClass.equals(LanremexLoginActivity.class)
				|| currentClass.equals(LanremexRegisterActivity.class)
				|| currentClass.equals(LanremexVerifySecretActivity.class)) {
			showLock = false;
		}

		if (!showLock) {
			// The pending skip is dropped here as well, so it never carries over to a later screen
			// that would lock.
			noActivityVisibleAndIncomingReceived = false;
			return;
		}

		if (noActivityVisibleAndIncomingReceived) {
			noActivityVisibleAndIncomingReceived = false;
			return;
		}

		Intent verify = new Intent(this, LanremexVerifySecretActivity.class);
		startActivity(verify);
	}

	@Override
	protected void onStop() {
		super.onStop();
		list.remove(this);
		// Another screen may already be resumed when this one stops.
		isVisible = !list.isEmpty();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private static final int AUTO_LOCK = 0;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AUTO_LOCK:
				break;

			default:
				break;
			}
		}
	};

	private void initAutoLockTime() {
		String periodStr = "";
		/** 时间不为空 */
		if (!periodStr.isEmpty()) {
			/** 转时间类型 */
			long period = Long.valueOf(periodStr);
			/** 时间不为0 秒 */
			if (period != 0) {
				/** 清除队列，保持只只有一个定时任务。 */
				mHandler.removeMessages(AUTO_LOCK);
				/** 获取消息实例 */
				Message msg = mHandler.obtainMessage(AUTO_LOCK);
				/** 发送消息 */
				mHandler.sendMessageDelayed(msg, period);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here and set again by the next screen's onResume. For example, when A opens B, A
		// pauses, B resumes, and A's onStop still finds B in the list.
		isVisible = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy.
		LanremexApplication.getInstance().addActivity(this);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LanremexApplication.getInstance().removeActivity(this);
		System.gc();
	}
}
