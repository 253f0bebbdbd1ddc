/*
 * Shows an incoming call over the lock screen and lets the user answer or reject it. onCreate
 * wakes the screen, inflates the layout and wires the slider and the answer/hangup panel to this
 * activity. onResume registers for call-state events, picks the first call in IncomingReceived
 * state from the core, and fills in the caller's name, number and photo. Answering or hanging up
 * acts on that stored call and then finishes the activity, and a CallEnd event for that call
 * finishes it too. The static instance is set in onCreate and onResume and cleared in onDestroy,
 * so other code can reach the live screen or test for it.
 */
package org.lanremex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.lanremex.core.LanremexAddress;
import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexCallParams;
import org.lanremex.mediastream.Log;

public class LanremexIncomingCallActivity extends GActivity implements LanremexSimpleListener.LanremexOnCallStateChangedListener,
        LanremexSliders.LanremexSliderTriggered, LanremexAnswerAndHangupPanel.LanremexIncomingTriggered {

	private static LanremexIncomingCallActivity instance;
	private LanremexSliders mIncomingCallWidget;

	/**
	 * Call this screen acts on; chosen in onResume and used by answer, decline and the key
	 * handler.
	 */
	private LanremexCall mCall;

	private TextView tv_name, tv_number;
	private ImageView ivPhoto;
	private LanremexAnswerAndHangupPanel answerPanel;

	/*
	 * 静态方法实例化 Instance and visibility check
	 */
	public static LanremexIncomingCallActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	/*
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 锁屏时显示、点亮屏幕并保持常亮
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		getWindow().addFlags(flags);

		setContentView(R.layout.lanremex_incomingcall);

		instance = this;

		initUI();
		
		// 隐藏顶部通知栏
		collapseStatusBar();
	}

	private void initUI() {
		tv_name = (TextView) findViewById(R.id.tv_incomingcall_username);
		tv_number = (TextView) findViewById(R.id.tv_incomingcall_number);
		ivPhoto = (ImageView) findViewById(R.id.iv_incomingcall_photo);

		mIncomingCallWidget = (LanremexSliders) findViewById(R.id.sliding_widget);
		// Both the slider and the panel report to this activity, so either widget ends in answer()
		// or decline() through the trigger callbacks below.
		mIncomingCallWidget.setOnTriggerListener(this);

		answerPanel = (LanremexAnswerAndHangupPanel)findViewById(R.id.layout_answer_hangup_panel);
		answerPanel.setListener(this);
	}

	private void collapseStatusBar() {
		StatusBarUtils.collapseStatusBar(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;

		// Registered on each resume, so call-state events reach this screen until onDestroy
		// removes the listener.
		LanremexManager.addListener(this);

		// If the core is already torn down, no call is searched and the screen closes below.
		// Otherwise the first call in IncomingReceived state wins, so with two ringing calls only
		// the earlier one in the list is shown.
		if (LanremexManager.getLcIfManagerNotDestroyedOrNull() != null) {
			for (LanremexCall call : LanremexUtils.getLanremexCalls(LanremexManager.getLc())) {
				if (LanremexCall.State.IncomingReceived == call.getState()) {
					mCall = call;
					break;
				}
			}
		}

		// Without a ringing call there is nothing to show, so the screen closes instead of showing
		// empty fields.
		if (mCall == null) {
			Log.e("Couldn't find incoming call");
			finish();
		} else {
			LanremexAddress address = mCall.getRemoteAddress();
			// The user part of the remote address serves both as the displayed number and as the
			// key for the contact lookup.
			String user = LanremexUtils.getUsernameFromAddress(address.asStringUriOnly());

			// Placeholder name, kept when no stored contact matches the number.
			String name = "未知联系人";

			byte[] photo = null;
			Contact contact = ContactDataBase.getInstance().getContactByNumber(user);
			if (contact != null) {
				name = contact.getDisplayName();
				// Photo bytes come from the cache by contact id. A contact with no cached photo,
				// or no matching contact at all, falls back to the default image below.
				photo = CacheUtils.getPhotoByContactId(contact.getId());
			}

			tv_name.setText(name);
			tv_number.setText(user);

			Bitmap photoBitMap = null;
			if (photo != null) photoBitMap = CacheUtils.imageBytesToBitmap(photo);
			else photoBitMap = CacheUtils.getDefaultPhoto();

			ivPhoto.setImageBitmap(photoBitMap);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LanremexManager.removeListener(this);
		instance = null;
	}

	/*
	 *  功能实现
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back or Home rejects the ringing call and closes the screen, and the key event is still
		// passed on to super.
		if (LanremexManager.isInstanciated() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
			LanremexManager.getLc().terminateCall(mCall);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCallStateChanged(LanremexCall call, LanremexCall.State state, String message) {
		// Only the call shown here closes the screen; other calls that end are ignored.
		if (call == mCall && LanremexCall.State.CallEnd == state) finish();
		
		if (state == LanremexCall.State.StreamsRunning) {
			// Re-applies the core's current speaker setting once media streams are running.
			LanremexManager.getLc().enableSpeaker(LanremexManager.getLc().isSpeakerEnabled());
		}
	}
		
	/**
	 * Builds the default call parameters, then decides video and bandwidth. For example, a caller
	 * offering video while auto-accept-camera is off gets an audio-only answer, and the in-call
	 * screen opens without video.
	 */
	private void answer() {
		LanremexCallParams params = LanremexManager.getLc().createDefaultCallParameters();

		boolean isLowBandwidthConnection = !LanremexUtils.isHighBandwidthConnection(this);

		if (mCall != null && mCall.getRemoteParams() != null && mCall.getRemoteParams().getVideoEnabled() && 
				LanremexManager.isInstanciated() && LanremexManager.getInstance().isAutoAcceptCamera()) {
			params.setVideoEnabled(true);
		} else {
			params.setVideoEnabled(false);
		}

		// Low-bandwidth mode is only ever switched on here; on a fast link the default parameters
		// stand.
		if (isLowBandwidthConnection) {
			params.enableLowBandwidth(true);
			Log.d("Low bandwidth enabled in call params");
		}

		// On refusal only a toast is shown, and onAnswerTriggered still finishes this screen
		// afterwards.
		if (!LanremexManager.getInstance().acceptCallWithParams(mCall, params)) {
			ToastUtil.showLong(R.string.couldnt_accept_call);
		} else {
			if (LanremexActivity.isInstanciated()) {

				LanremexCallParams remoteParams = mCall.getRemoteParams();
				boolean isVideo = false;

				// Same video test as above, so the in-call screen's mode matches the parameters
				// sent. It is opened only when the main activity exists.
				if (remoteParams != null && remoteParams.getVideoEnabled()
						&& LanremexManager.getInstance().isAutoAcceptCamera()) {
					isVideo = true;
				}

				LanremexActivity.getInstance().startIncallActivity(isVideo);

			}
		}
	}

	private void decline() {
		LanremexManager.getLc().terminateCall(mCall);
	}

	/*
	 *    事件处理 
	 */
	@Override
	public void onHangupTriggered() {
		decline();
		finish();
	}

	@Override
	public void onAnswerTriggered() {
		answer();
		finish();
	}

}
