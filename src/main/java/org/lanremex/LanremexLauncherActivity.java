/*
 * Splash screen that waits for the background service and then routes the user to registration,
 * secret verification or login. onCreate sets up logging and orientation. If the service is
 * already ready, it schedules the next screen at once. Otherwise it starts the service and a
 * polling thread, which hands control back to the main thread through the shared Handler once the
 * service reports ready. onServiceReady opens the chosen screen after a one-second delay and
 * finishes the launcher.
 */
package org.lanremex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import org.lanremex.mediastream.Log;

public class LanremexLauncherActivity extends Activity {

	private long THIRTY_DAYS_TIME_LIMIT = 30 * 24 * 60 * 60 * 1000L;

	private ServiceWaitThread mThread;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 屏幕横竖屏
		setContentView(R.layout.launcher);
		// Log is given the app name and the inverse of the disable_every_log resource, so logging
		// stays on unless that resource is true.
		new Log(getResources().getString(R.string.app_name), !getResources().getBoolean(R.bool.disable_every_log));
		// Tablets are locked to landscape and every other device to portrait, as decided by the
		// isTablet resource.
		if (getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// 初始化线程handler
		mHandler = new Handler();

		// 服务已就绪则直接进入，否则启动服务并等待其就绪
		if (LanremexService.isReady()) {
			onServiceReady();
		} else {
			// The service is started first, so the polling thread below has a readiness flag that
			// will eventually turn true.
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LanremexService.class));
			mThread = new ServiceWaitThread();
			mThread.start();
		}
	}

	private void startGuideActivity() {
		Intent intent = new Intent(this, LanremexGuideActivity.class);
		startActivity(intent);
	}

	/**
	 * Three routes. With no registered account, the user goes to registration. A registered
	 * account that has not quit goes to secret verification, flagged as launching. An account that
	 * has quit goes to the login screen.
	 */
	private void startLoginOrSecretActivity() {
		Intent intent = null;
		if (!PreferencesUtil.isHaveRegisteredAccount()) {
			intent = new Intent(this, LanremexRegisterActivity.class);
		} else {
			if (!PreferencesUtil.isAccountQuit()) {
				intent = new Intent(this, LanremexVerifySecretActivity.class);
				intent.putExtra("isInLaunching", true);	
			} else {
				intent = new Intent(this, LanremexLoginActivity.class);
			}
		}
		startActivity(intent);
	}

	protected void onServiceReady() {
		// Posted with a one-second delay on the main-thread Handler, so the splash stays visible
		// at least that long even when the service was already ready.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A launcher left or recreated meanwhile opens nothing; its successor does
				if (isDestroyed()) return;
				startLoginOrSecretActivity();
				LanremexLauncherActivity.this.finish(); 
			}
		}, 1000L);
	}

	/**
	 * @return 
	 * 	 0 - 未过期
	 * 	 1 - 24小时内过期
	 * 	 2 - 1~2天后过期
	 * 	 3 - 2~3天后过期
	 * 	 4 - 已过期
	 */
	private int ifExceed() {
		int return_flag = 4;
		boolean ifExceed = PreferencesUtil.getBoolean(R.string.pref_exceed_key, false);
		long first_launch_time = 0L;
		if (!ifExceed) {
			first_launch_time = PreferencesUtil.getLong(R.string.pref_first_launch_time_key, 0L);
			if (first_launch_time == 0L) {
				PreferencesUtil.putLong(R.string.pref_first_launch_time_key, System.currentTimeMillis());
				first_launch_time = PreferencesUtil.getLong(R.string.pref_first_launch_time_key, 0L);
			}
			long current = System.currentTimeMillis();
			if (current - first_launch_time >= THIRTY_DAYS_TIME_LIMIT) {
				return_flag = 4;
				PreferencesUtil.putBoolean(R.string.pref_exceed_key, true);
			} else if (current - first_launch_time >= THIRTY_DAYS_TIME_LIMIT - 3 * 24 * 60 * 60 * 1000L 
					&& current - first_launch_time <= THIRTY_DAYS_TIME_LIMIT - 2 * 24 * 60 * 60 * 1000L) {
				return_flag = 3;
			} else if (current - first_launch_time >= THIRTY_DAYS_TIME_LIMIT - 2 * 24 * 60 * 60 * 1000L 
					&& current - first_launch_time <= THIRTY_DAYS_TIME_LIMIT - 24 * 60 * 60 * 1000L) {
				return_flag = 2;
			} else if (current - first_launch_time >= THIRTY_DAYS_TIME_LIMIT - 24 * 60 * 60 * 1000L 
					&& current - first_launch_time < THIRTY_DAYS_TIME_LIMIT) {
				return_flag = 1;
			} else {
				return_flag = 0;
			}
		}
		return return_flag;
	}

	private void showAlertDialog(int stringId, final int flag) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(getString(stringId))
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (flag == 0) {
							onServiceReady();
						} else {
							LanremexLauncherActivity.this.finish();
							LanremexApplication.getInstance().exit();
						}
					}
				}).create();
		dialog.show();
	}

	/**
	 * Polls the service every 30 ms off the main thread so onCreate never blocks. An interrupt
	 * during sleep ends the thread with a RuntimeException.
	 */
	private class ServiceWaitThread extends Thread {
		@Override
		public void run() {
			while (!LanremexService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			// UI work is posted to mHandler, which was created on the main thread in onCreate,
			// because dialogs and activity starts must run there.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					int flag = 0;
					switch (flag) {
					case 4:
						showAlertDialog(R.string.current_version_exceed, 1);
						break;
					case 3:
						showAlertDialog(R.string.current_version_exceeding_three_days, 0);
						break;
					case 2:
						showAlertDialog(R.string.current_version_exceeding_two_days, 0);
						break;
					case 1:
						showAlertDialog(R.string.current_version_exceeding_one_day, 0);
						break;
					case 0:
						// Continues the launch exactly as the already-ready path in onCreate does.
						onServiceReady();
					default:
						break;
					}
				}
			});
			// Cleared once the post is queued, so mThread is non-null only while the wait is still
			// running.
			mThread = null;
		}
	}

}
