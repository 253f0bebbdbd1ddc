/*
 * The static instance lets other code check for the screen and reach it. onResume registers for
 * call events and picks the call to show. LanremexManager delivers onCallStateChanged on the main
 * thread, and it either updates the state of mCall or picks a new call. The screen closes once the
 * core reports no calls.
 */
package org.lanremex;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexCall.State;
import org.lanremex.core.LanremexCore;

/**
 * 通话中界面：对方号码或联系人名、通话状态、计时，静音、免提、拨号盘和挂断。
 * 通话结束且没有其他通话时关闭。
 */
public class LanremexInCallActivity extends GActivity implements
		LanremexSimpleListener.LanremexOnCallStateChangedListener, View.OnClickListener {

	/**
	 * Set in onCreate and onResume, and cleared in onDestroy only if it still points here, so an
	 * older activity's destroy cannot clear a newer one.
	 */
	private static LanremexInCallActivity instance;

	private LanremexCall mCall;
	private TextView tv_name, tv_number, tv_status, tv_digits;
	private Chronometer timer;
	private View btn_mute, btn_speaker, btn_keyboard, layout_numpad;

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LanremexInCallActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_incall);
		instance = this;

		tv_name = (TextView) findViewById(R.id.tv_incall_current_name);
		tv_number = (TextView) findViewById(R.id.tv_incall_current_number);
		tv_status = (TextView) findViewById(R.id.tv_incall_current_status);
		timer = (Chronometer) findViewById(R.id.time_incall_current);
		layout_numpad = findViewById(R.id.layout_incall_numpad);
		tv_digits = (TextView) findViewById(R.id.numpad_incall_edittext);
		btn_mute = findViewById(R.id.btn_incall_mute);
		btn_speaker = findViewById(R.id.btn_incall_speaker);
		btn_keyboard = findViewById(R.id.btn_incall_keyboard);
		btn_mute.setOnClickListener(this);
		btn_speaker.setOnClickListener(this);
		btn_keyboard.setOnClickListener(this);
		findViewById(R.id.btn_incall_hangup).setOnClickListener(this);

		// 拨号盘的按键把数字写到 numpad_incall_edittext，并由 MyDigit 播放按键音、发送 DTMF
		LanremexNumpad2 numpad = (LanremexNumpad2) findViewById(R.id.numpad_incall);
		numpad.setNumberText(tv_digits);
		numpad.initDigits();
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		// addListener skips duplicates, so repeated resumes register once. The listener is removed
		// only in onDestroy, so state changes keep arriving while paused.
		LanremexManager.addListener(this);

		LanremexCore lc = LanremexManager.getLcIfManagerNotDestroyedOrNull();
		// A call that ended while the screen was hidden leaves none to show, so the screen closes
		// at once.
		mCall = findCall(lc);
		if (mCall == null) {
			finish();
			return;
		}
		// Mute and speaker may have changed elsewhere, so the buttons are read from the core on
		// every resume.
		btn_mute.setSelected(lc.isMicMuted());
		btn_speaker.setSelected(lc.isSpeakerEnabled());
		showCall();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LanremexManager.removeListener(this);
		timer.stop();
		if (instance == this) instance = null;
	}

	/** 当前通话，没有时取第一个通话 */
	private LanremexCall findCall(LanremexCore lc) {
		if (lc == null || lc.getCallsNb() == 0) return null;
		LanremexCall call = lc.getCurrentCall();
		// getCurrentCall can be null while calls exist, for example when all are paused. The first
		// call then stands in.
		return call != null ? call : lc.getCalls()[0];
	}

	private void showCall() {
		String number = mCall.getRemoteAddress().getUserName();
		Contact contact = ContactDataBase.getInstance().getContactByNumber(number);
		tv_name.setText(contact != null ? contact.getDisplayName() : "未知联系人");
		tv_number.setText(number);
		// The timer stays hidden until showState sees a connected state.
		timer.stop();
		timer.setVisibility(View.INVISIBLE);
		showState(mCall.getState());
	}

	private void showState(State state) {
		if (state == State.Connected || state == State.StreamsRunning) {
			tv_status.setText(R.string.incall_status_calling);
			// The base is set to now minus the call's duration, so the timer shows total talk
			// time. For example, a duration of 65 s shows 01:05, even after a resume.
			timer.setBase(SystemClock.elapsedRealtime() - mCall.getDuration() * 1000L);
			timer.setVisibility(View.VISIBLE);
			timer.start();
		} else if (state == State.Pausing || state == State.Paused || state == State.PausedByRemote) {
			tv_status.setText(R.string.incall_status_stop);
		} else if (state != State.IncomingReceived) {
			tv_status.setText(R.string.incall_status_going);
		}
	}

	@Override
	public void onCallStateChanged(LanremexCall call, State state, String message) {
		// An end state on any call re-picks the call from the core, not only when mCall itself
		// ended. Other state changes of calls not shown are ignored.
		if (state == State.CallEnd || state == State.Error || state == State.CallReleased) {
			// 有通话结束时显示剩下的通话，没有通话时关闭
			mCall = findCall(LanremexManager.getLcIfManagerNotDestroyedOrNull());
			if (mCall == null) finish();
			else showCall();
		} else if (call == mCall) {
			showState(state);
		}
	}

	@Override
	public void onClick(View v) {
		// Without a core there is nothing to control, so the screen closes.
		LanremexCore lc = LanremexManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) {
			finish();
			return;
		}
		switch (v.getId()) {
		case R.id.btn_incall_mute:
			lc.muteMic(!lc.isMicMuted());
			btn_mute.setSelected(lc.isMicMuted());
			break;
		case R.id.btn_incall_speaker:
			lc.enableSpeaker(!lc.isSpeakerEnabled());
			btn_speaker.setSelected(lc.isSpeakerEnabled());
			break;
		case R.id.btn_incall_keyboard:
			// The numpad toggles, and the keyboard button's selected state mirrors it.
			boolean show = layout_numpad.getVisibility() != View.VISIBLE;
			layout_numpad.setVisibility(show ? View.VISIBLE : View.GONE);
			btn_keyboard.setSelected(show);
			break;
		case R.id.btn_incall_hangup:
			tv_status.setText(R.string.incall_status_hanging);
			if (mCall != null) lc.terminateCall(mCall);
			else lc.terminateAllCalls();
			// The screen closes now only if the core already reports zero calls. Otherwise the
			// end-state callback closes it later.
			if (lc.getCallsNb() == 0) finish();
			break;
		}
	}
}
