/*
 * Main tabbed screen of the app: it hosts a four-page pager (call history, messages, contacts,
 * settings) driven by a tab bar, and reacts to core events for call state, registration and
 * incoming chat messages. onCreate only builds the UI when LanremexManager already exists;
 * otherwise it hands the intent to the launcher. Each onResume re-registers the activity as a core
 * listener and publishes it through the static instance, which onDestroy clears. Fragment
 * refreshes are posted to a Handler so they run on the main looper, and an orientation listener
 * started with the in-call screen keeps the core's device rotation current.
 */
package org.lanremex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.lanremex.compatibility.Compatibility;
import org.lanremex.core.CallDirection;
import org.lanremex.core.LanremexAddress;
import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexChatMessage;
import org.lanremex.core.LanremexCore;
import org.lanremex.core.LanremexCoreException;
import org.lanremex.core.LanremexFriend;
import org.lanremex.mediastream.Version;

public class LanremexActivity extends GActivity implements
		LanremexSimpleListener.LanremexOnCallStateChangedListener,
		LanremexSimpleListener.LanremexOnRegistrationStateChangedListener,
		LanremexSimpleListener.LanremexOnMessageReceivedListener {

	/**
	 * Set in onCreate (only when the manager exists) and on every onResume; other classes reach
	 * the live activity through getInstance and isInstanciated.
	 */
	private static LanremexActivity instance;

	/**
	 * Zero until getStatusBarHeight measures a nonzero top inset, then keeps the last such value
	 * even if later measurements return zero.
	 */
	private int statusBarHeight;
	private ImageView rbCall, rbContacts, rbMessage, rbSetting;
	private ImageView ivNewMsg;
	private LinearLayout layout_main, tabLayout;
	private MyViewPager viewpager;
	private RelativeLayout tabCall, tabMessage, tabContact, tabSetting;
	private TextView tv_statusbar;
	private ArrayList<Fragment> fragments;
	private LanremexHistoryFragment historyFragment;
	private LanremexContactsFragment contactsFragment;
	private MsgFragment msgFragment;
	private LanremexSettingFragment settingFragment;

	/**
	 * Page index 0..3 kept in step by onPageSelected; hideSystemStatusBar clears the history
	 * search text only while it is 0.
	 */
	private int currIndex = 0;

	/**
	 * Checked when an incoming call ends: if true, the task is sent back and the flag reset, so it
	 * applies to one call only.
	 */
	public static boolean isRunningInBackgroundWhenIncomingCall = false;
	private Handler mHandler = new Handler();
	private OrientationEventListener mOrientationHelper;
	/**
	 * -1 until setDeviceRotation stores the rotation; the orientation listener compares each new
	 * quadrant angle with it and returns early when unchanged.
	 */
	private int mAlwaysChangingPhoneAngle = -1;
	private boolean isInSearchFragment = false;
	/**
	 * Cleared only by disabledMissedCallNotifications after the notification is actually removed.
	 */
	private boolean isHaveMissedCallNotification = false;
	private int failedTime = 0;

	public void setIsInSearchFragment(boolean isInSearchFragment) {
		this.isInSearchFragment = isInSearchFragment;
	}

	public void setIsHaveMissedCallNotification(
			boolean isHaveMissedCallNotification) {
		this.isHaveMissedCallNotification = isHaveMissedCallNotification;
	}

	public static void setRunningInBackgroundWhenIncomingCall(
			boolean runningInBackgroundWhenIncomingCall) {
		isRunningInBackgroundWhenIncomingCall = runningInBackgroundWhenIncomingCall;
	}

	public static LanremexActivity getInstance() {
		return instance;
	}

	final static boolean isInstanciated() {
		return instance != null;
	}

	public MsgFragment getMsgFragment() {
		return msgFragment;
	}

	public ImageView getIVNewMsg() {
		return ivNewMsg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a manager there is no core to talk to, so the activity finishes and forwards its
		// own intent, extras included, to the launcher; no views are set up and instance is not
		// assigned.
		if (!LanremexManager.isInstanciated()) {
			Log.e("No service running: avoid crash by starting the launcher",
					getClass().getName());
			finish();
			startActivity(getIntent().setClass(this, LanremexLauncherActivity.class));
		} else {
			instance = this;
			setContentView(R.layout.lanremex_main);

			ivNewMsg = (ImageView) findViewById(R.id.ivNewMessageIcon);
			layout_main = (LinearLayout) findViewById(R.id.layout_main);
			tv_statusbar = (TextView) findViewById(R.id.statusbar);
			// The strip is visible only while the system status bar is hidden during a running
			// call; tapping it restores the bar and reopens the in-call screen in audio mode
			// (isVideo false).
			tv_statusbar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSystemStatusBar();
					startIncallActivity(false);
				}
			});
			// initTabs must run first: TabOnPageChangeListener, created inside initViewPager,
			// reads rbCall in its field initializers, and a null there would make onPageSelected
			// throw.
			initTabs();
			initViewPager();
			// Safe to call getLc here because this branch is only reached when the manager is
			// instantiated.
			setDeviceRotation();
			NetWorkUtils.testNetwork(this);

			testNewVersion();
		}
	}

	/**
	 * Skips the update check entirely when no network is available.
	 */
	private void testNewVersion() {
		boolean isNetAvailable = NetWorkUtils.isNetworkAvailable();
		if (isNetAvailable) {
			new APPVersionUpdate(this, true).update();
		}
	}

	/**
	 * Each refresh below is null-checked and posted, so it runs later on the main looper; calling
	 * this before initViewPager simply does nothing.
	 */
	public void updateDataAndRefreshUI() {
		updateContactsListViews();
		resetHistoryListViews();
		resetMsgListViews();
	}

	public void updateContactsListViews() {
		if (null != contactsFragment) {
			// The Handler was created with the activity, so the refresh runs on that thread
			// regardless of which thread called this.
			mHandler.post(new Runnable() {
				public void run() {
					contactsFragment.updateListViews();
				};
			});
		}
	}

	private void resetHistoryListViews() {
		if (null != historyFragment) {
			mHandler.post(new Runnable() {
				public void run() {
					historyFragment.reloadData();
				};
			});
		}
	}

	private void resetMsgListViews() {
		if (null != msgFragment)
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					msgFragment.resetListViews();
				}
			});
	}

	/**
	 * Only 90 and 270 are swapped; 0 and 180 pass unchanged, e.g. a display rotated 90 reports 270
	 * to the core.
	 */
	private void setDeviceRotation() {
		int rotation = Compatibility.getRotation(getWindowManager()
				.getDefaultDisplay());
		// The core expects the rotation in the opposite direction
		if (rotation == 270) {
			rotation = 90;
		} else if (rotation == 90) {
			rotation = 270;
		}

		LanremexCore lc = LanremexManager.getLc();
		lc.setDeviceRotation(rotation);
		mAlwaysChangingPhoneAngle = rotation;
	}

	private void initTabs() {
		rbCall = (ImageView) this.findViewById(R.id.rbCall);
		rbContacts = (ImageView) this.findViewById(R.id.rbContacts);
		rbMessage = (ImageView) this.findViewById(R.id.rbMessage);
		rbSetting = (ImageView) this.findViewById(R.id.rbSetting);

		tabCall = (RelativeLayout) this.findViewById(R.id.layout_main_tab_call);
		tabMessage = (RelativeLayout) this
				.findViewById(R.id.layout_main_tab_message);
		tabContact = (RelativeLayout) this
				.findViewById(R.id.layout_main_tab_contact);
		tabSetting = (RelativeLayout) this
				.findViewById(R.id.layout_main_tab_setting);

		// Indices follow the order of the fragments list: 0 history, 1 messages, 2 contacts, 3
		// settings, not the visual order of the tab views.
		tabCall.setOnClickListener(new TabOnClickListener(0));
		tabMessage.setOnClickListener(new TabOnClickListener(1));
		tabContact.setOnClickListener(new TabOnClickListener(2));
		tabSetting.setOnClickListener(new TabOnClickListener(3));

		// onPageSelected is not fired for the initial page, so the first tab icon is selected by
		// hand to match setCurrentItem(0).
		rbCall.setSelected(true);

	}

	private void initViewPager() {
		historyFragment = new LanremexHistoryFragment();
		msgFragment = new MsgFragment();
		contactsFragment = new LanremexContactsFragment();
		settingFragment = new LanremexSettingFragment();
		fragments = new ArrayList<Fragment>();
		fragments.add(historyFragment);
		fragments.add(msgFragment);
		fragments.add(contactsFragment);
		fragments.add(settingFragment);
		viewpager = (MyViewPager) this.findViewById(R.id.vPager);
		viewpager.setAdapter(new LanremexFragmentPagerAdapter(
				getSupportFragmentManager(), fragments));
		// A limit of 3 with four pages keeps every fragment alive, so switching tabs does not
		// destroy any of them.
		viewpager.setOffscreenPageLimit(3);
		viewpager.setCurrentItem(0);
		viewpager.setOnPageChangeListener(new TabOnPageChangeListener());

		tabLayout = (LinearLayout) this.findViewById(R.id.ll_tab);
	}

	/**
	 * Any existing in-call screen is finished first so only one is shown; the orientation sensor
	 * is enabled here and stays on until onDestroy.
	 */
	public void startIncallActivity(boolean isVideo) {
		if (LanremexInCallActivity.isInstanciated()) {
			LanremexInCallActivity.getInstance().finish();
		}
		Intent intent = new Intent(this, LanremexInCallActivity.class);
		intent.putExtra("isVideo", isVideo);
		startOrientationSensor();
		startActivity(intent);
	}

	/**
	 * Posted so it runs after the current core callback; with no calls the system status bar comes
	 * back, and with calls only the first one is examined.
	 */
	public void resetClassicMenuLayoutAndGoBackToCallIfStillRunning() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (LanremexManager.getLc().getCallsNb() == 0) {
					showSystemStatusBar();
				}
				if (!LanremexManager.isInstanciated())
					return;
				if (LanremexManager.getLc().getCallsNb() > 0) {
					LanremexCall call = LanremexManager.getLc().getCalls()[0];

					// An incoming call gets the incoming screen; any other state is resumed only
					// when no in-call screen exists to handle it.
					if (call.getState() == LanremexCall.State.IncomingReceived) {
						startActivity(new Intent(LanremexActivity.this,
								LanremexIncomingCallActivity.class));
					} else if (!LanremexInCallActivity.isInstanciated()) {
						LanremexManager.getLc().resumeCall(call);
					}
				}
			}
		});
	}

	@Override
	public void onCallStateChanged(LanremexCall call, LanremexCall.State state, String message) {
		System.out.println("............call......state = " + state.toString()
				+ ", message = " + message);
		if (state == LanremexCall.State.IncomingReceived) {
			startActivity(new Intent(this, LanremexIncomingCallActivity.class));
		} else if (state == LanremexCall.State.OutgoingInit) {
			// The call's current video flag decides whether the in-call screen opens in video
			// mode.
			boolean isVideo = call.getCurrentParamsCopy().getVideoEnabled();
			showSystemStatusBar();
			startIncallActivity(isVideo);

		} else if (state == LanremexCall.State.CallEnd
				|| state == LanremexCall.State.Error
				|| state == LanremexCall.State.CallReleased) {
			// The reason text is matched exactly against fixed English strings; any other or null
			// message ends the call without a toast. "Temporarily unavailable" reuses the
			// user-not-found text.
			if (message != null && message.equals("Call declined.")) {
				ToastUtil.showShort(R.string.error_call_declined);
			} else if (message != null && message.equals("User not found.")) {
				ToastUtil.showShort(R.string.error_user_not_found);
			} else if (message != null
					&& message.equals("User is temporarily unavailable.")) {
				ToastUtil.showShort(R.string.error_user_not_found);
			} else if (message != null
					&& message.equals("Incompatible media parameters.")) {
				ToastUtil.showShort(R.string.error_incompatible_media);
			}

			resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
			// An incoming call that arrived while the app was in the background returns the task
			// to the background when it ends.
			if (call.getDirection() == CallDirection.Incoming
					&& isRunningInBackgroundWhenIncomingCall) {
				moveTaskToBack(true);
				isRunningInBackgroundWhenIncomingCall = false;
			}
		}
	}

	/**
	 * API 16 and later use system UI flags, older versions clear FLAG_FULLSCREEN; in both cases
	 * the in-app strip is hidden.
	 */
	private void showSystemStatusBar() {
		if (Version.sdkAboveOrEqual(16)) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		tv_statusbar.setVisibility(View.GONE);
	}

	@TargetApi(16)
	private void hideSystemStatusBar() {
		if (Version.sdkAboveOrEqual(16)) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		tv_statusbar.setVisibility(View.VISIBLE);
		
		if (currIndex == 0) {
			if (historyFragment != null) {
				EditText editText = historyFragment.getSearchEditText();
				if (editText != null) {
					editText.setText("");
				}
			}
		}
	}

	/**
	 * frame.top of the visible display frame is the status bar height while the bar shows; it
	 * reads 0 when the bar is hidden, in which case the old value is kept.
	 */
	private void getStatusBarHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int measuredHeight = frame.top;
		if (measuredHeight != 0) {
			statusBarHeight = measuredHeight;
		}
	}

	private class LocalOrientationEventListener extends
			OrientationEventListener {
		public LocalOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			int newAlwaysChangingPhoneAngle;
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			if (orientation < 45 || orientation > 315) {
				newAlwaysChangingPhoneAngle = 0;
			} else if (orientation < 135) {
				newAlwaysChangingPhoneAngle = 90;
			} else if (orientation < 225) {
				newAlwaysChangingPhoneAngle = 180;
			} else {
				newAlwaysChangingPhoneAngle = 270;
			}
			if (newAlwaysChangingPhoneAngle == mAlwaysChangingPhoneAngle)
				return;

			mAlwaysChangingPhoneAngle = newAlwaysChangingPhoneAngle;
			// The angle is mirrored for the core: 90 becomes 270, 270 becomes 90, and 0 or 180
			// stay as they are.
			int rotation = (360 - mAlwaysChangingPhoneAngle) % 360;
			LanremexCore lc = LanremexManager.getLcIfManagerNotDestroyedOrNull();
			if (lc != null) {
				lc.setDeviceRotation(rotation);
				LanremexCall currentCall = lc.getCurrentCall();
				// A call update is issued only when the current call has the camera on and video
				// enabled; audio calls just get the stored rotation.
				if (currentCall != null) {
					if (currentCall.cameraEnabled()
							&& currentCall.getCurrentParamsCopy()
									.getVideoEnabled()) {
						lc.updateCall(currentCall, null);
					}
				}
			}
		}
	}

	/**
	 * One listener is created and reused on each call; it is disabled only in onDestroy.
	 */
	private synchronized void startOrientationSensor() {
		if (mOrientationHelper == null) {
			mOrientationHelper = new LocalOrientationEventListener(this);
		}
		mOrientationHelper.enable();
	}

	private void goToCallLogFragment() {
		viewpager.setCurrentItem(0);
	}

	private void goToMsgFragment() {
		viewpager.setCurrentItem(1);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this latest intent.
		setIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras == null) {
			System.out.println("extras == null");
		} else {
			// Both extras are read in turn; if both are set, the messages page is selected last
			// and wins.
			boolean gotoCallLog = extras.getBoolean("hasMissedCall", false);
			if (gotoCallLog)
				goToCallLogFragment();

			gotoCallLog = extras.getBoolean("GoToChat", false);
			if (gotoCallLog) {
				goToMsgFragment();

				LanremexService.instance().removeMessageNotification();
			}

		}
	}

	/**
	 * Removes the missed-call notification only when one is flagged and the call log page is
	 * current; it runs from onResume and whenever page 0 is selected.
	 */
	private void disabledMissedCallNotifications() {
		if (!isHaveMissedCallNotification) {
			return;
		}
		if (viewpager.getCurrentItem() != 0) {
			return;
		}
		LanremexService.instance().removeMissedCallNotification();
		isHaveMissedCallNotification = false;
	}

	public void hideSearchFragment() {
		contactsFragment.hideSearchFragment();
	}

	/**
	 * When disabled, swiping is turned off and the tab bar is hidden, leaving the current page
	 * fixed.
	 */
	public void enableOrDisableViewPager(boolean isEnable) {
		if (isEnable) {
			viewpager.setScroll(true);
			tabLayout.setVisibility(View.VISIBLE);
		} else {
			viewpager.setScroll(false);
			tabLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the lock flag and calls the superclass onResume directly, bypassing the work done in
	 * this class's onResume.
	 */
	public void lock(View v){
		GActivity.setLock(true);
		super.onResume();
	}

	@Override
	protected void onResume() {
		super.onResume();

		instance = this;
		disabledMissedCallNotifications();
		getStatusBarHeight();

		// The strip takes the measured status bar height, or 0 if none has been measured yet.
		tv_statusbar.setHeight(statusBarHeight);

		if (!LanremexService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this,
					LanremexService.class));
		}
		// Removing before adding keeps a single registration across repeated resumes.
		LanremexManager.removeListener(this);
		LanremexManager.addListener(this);

		// Only the first call is checked; when its streams are running, the system bar is hidden
		// and the strip shown.
		if (LanremexManager.getLc().getCallsNb() > 0) {
			LanremexCall call = LanremexManager.getLc().getCalls()[0];
			LanremexCall.State callState = call.getState();
			if (callState == LanremexCall.State.StreamsRunning) {
				hideSystemStatusBar();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("...lanremexActivity.onDestroy");

		// Unregisters from the core and stops the orientation sensor if it was ever started.
		LanremexManager.removeListener(this);
		if (mOrientationHelper != null) {
			mOrientationHelper.disable();
		}
		CacheUtils.clearCache();

		// After destruction getInstance returns null until another instance is created or resumed.
		instance = null;
	}

	/**
	 * Finishes the activity and stops the service, unlike the back key, which only moves the task
	 * back.
	 */
	public void exit() {
		finish();
		stopService(new Intent(Intent.ACTION_MAIN).setClass(this,
				LanremexService.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back closes the contact search when it is open, otherwise sends the task to the
		// background without finishing; the key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isInSearchFragment) {
				hideSearchFragment();
			} else {
				moveTaskToBack(false);
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	class TabOnClickListener implements View.OnClickListener {
		private int index = 0;

		public TabOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			viewpager.setCurrentItem(index);
		}

	}

	class TabOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Both start at rbCall, matching the tab selected by hand in initTabs.
		 */
		ImageView lastSelected = rbCall;
		ImageView currentSelected = rbCall;

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {

			// The keyboard is hidden on every page change.
			hideInputMethod();

			if (index == 0) {
				currentSelected = rbCall;
				disabledMissedCallNotifications();
			} else if (index == 1) {
				currentSelected = rbMessage;
			} else if (index == 2) {
				currentSelected = rbContacts;
			} else {
				currentSelected = rbSetting;
			}
			currIndex = index;

			// Deselecting the previous icon before selecting the new one keeps exactly one tab
			// icon selected.
			lastSelected.setSelected(false);
			currentSelected.setSelected(true);
			lastSelected = currentSelected;
		}

	}

	@Override
	public void onRegistrationStateChanged(LanremexCore.RegistrationState state, String message) {
		LanremexCore lc = LanremexManager.getLcIfManagerNotDestroyedOrNull();

		// With no core or no default proxy configuration, the settings page is shown
		// RegistrationNone whatever state was reported.
		if (lc != null && lc.getDefaultProxyConfig() != null) {
			settingFragment.registrationStateChanged(state);
		} else {
			settingFragment
					.registrationStateChanged(LanremexCore.RegistrationState.RegistrationNone);
		}
	}

	public void reloadConfig() {
		LanremexCore lc = LanremexManager.getLcIfManagerNotDestroyedOrNull();
		// Do not reload while a call is pending or running
		if (lc != null && (lc.isInComingInvitePending() || lc.isIncall()))
			return;

		// Transports, configuration and accounts are set up in this order; an exception is only
		// printed, so later steps are skipped and earlier ones stay applied.
		try {
			LanremexManager.getInstance().setSignalingTransports();
			LanremexManager.getInstance().initFromConf();
			LanremexManager.getInstance().initAccounts();
		} catch (LanremexManager.LanremexConfigException e) {
			e.printStackTrace();
		} catch (LanremexCoreException e) {
			e.printStackTrace();
		}
	}

	public String getServerUploadPath() {
		// Built on each call from the stored domain with fixed port 8080 over plain http; the
		// picture and file paths append "/picture" and "/file" to it.
		return "http://" + PreferencesUtil.getDomain() + ":8080"
				+ "/UploadFileServer/upload";
	}

	public String getServerPicturePath() {
		return getServerUploadPath() + "/picture";
	}

	public String getServerFilePath() {
		return getServerUploadPath() + "/file";
	}

	public boolean ifSDCardAvailable() {
		// True only for MEDIA_MOUNTED, so read-only or absent storage returns false.
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	public void hideInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		// Nothing happens when no view has focus, since there is no window token to hide the
		// keyboard from.
		if (inputMethodManager != null && focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(
					focusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}

	@Override
	public void onMessageReceived(final LanremexAddress from,
			final LanremexChatMessage message, final int id) {
		mHandler.post(new Runnable() {
			public void run() {
				msgFragment.onMessageReceived(id, from, message);

				// Show the new-message icon unless the chat with this sender is open
				if (LanremexChatActivity.isInstanced()
						&& LanremexChatActivity.getInstance().getRemoteContact()
								.equals(from.getUserName())) {

				} else {
					// Once shown, the icon is not hidden here.
					ivNewMsg.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void notifyContactsFriendStatusChanged() {
	}

	public void notifyMsgFragmentStatusChanged(LanremexFriend f) {
		// A null friend is ignored; the status update is applied immediately and the list redraw
		// is posted.
		if (f == null) {
			return;
		}
		if (msgFragment != null) {
			msgFragment.updateFriendStatus(f);
			updateMsgListViews();
		}
	}

	private void updateMsgListViews() {
		if (null != msgFragment) {
			mHandler.post(new Runnable() {
				public void run() {
					msgFragment.invalidate();
				};
			});
		}
	}
}
