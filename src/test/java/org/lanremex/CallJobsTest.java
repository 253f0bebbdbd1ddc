/*
 * End-to-end call tests. Each test registers a fresh number through AppDriver and makes sure the
 * peer account exists on the server, then works the dial pad, the in-call screen, the incoming
 * panel, the history lists and the manifest receivers, checking both screens and LanremexCore
 * state. Incoming calls and remote hang-ups are injected with lc().receiveCall and
 * receiveRemoteEnd. Every step is followed by settle or until so the app's posts and started
 * screens are processed before the asserts. Small helpers find views on the top screen, read
 * toasts, build list rows through the adapter and pick items from long-press dialogs.
 */
package org.lanremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.lanremex.LanremexSimpleListener.LanremexOnRegistrationStateChangedListener;
import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexCore;
import org.lanremex.core.LanremexCore.RegistrationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Dial, talk, receive, every call written to the history, background receivers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallJobsTest {
	/**
	 * PEER is registered on the server by start; STRANGER is never registered, so the server
	 * refuses calls to it.
	 */
	private static final String PEER = "13900139000", STRANGER = "13600136000";
	@Rule
	public final TestName test = new TestName();
	private AppDriver driver;

	@Before
	public void setUp() {
		// Screens are saved as calls-<method>-<n>-<Activity>.png.
		driver = new AppDriver("calls-" + test.getMethodName());
	}

	@After
	public void tearDown() {
		driver.close();
	}

	/** A new user on the main screen (one number per test: the server outlives a test); the peer exists on the server. */
	private Activity start(String me) throws Exception {
		Activity main = driver.register(me, "abcd1234");
		// The peer is ensured after registration, when the app already sits on the main screen.
		AppDriver.peer(PEER);
		return main;
	}

	private static LanremexCore lc() {
		return LanremexManager.getLc();
	}

	/** Types on the calls tab's dial pad (opening it if hidden). */
	private void type(String digits) {
		View pad = driver.view(R.id.numpad);
		// The pad is opened through iv_dialpad only when hidden. Keys are found by their
		// one-character tag, such as "5" or "#".
		if (pad.getVisibility() != View.VISIBLE) driver.view(R.id.iv_dialpad).performClick();
		for (char c : digits.toCharArray()) pad.findViewWithTag(String.valueOf(c)).performClick();
		driver.settle(100);
	}

	private void clearBox() {
		// Setting the text directly empties the box between calls, so the next type starts from
		// nothing.
		driver.<EditText>view(R.id.et_history_numpad_editText).setText("");
	}

	private Activity pressCall() {
		driver.view(R.id.btn_Call).performClick();
		return driver.settle(200);
	}

	private Activity callAndWait(String number) throws Exception {
		type(number);
		driver.view(R.id.btn_Call).performClick();
		// until rather than settle, because placing a call waits for the server's reply on a
		// worker thread.
		return driver.until(() -> driver.top() instanceof LanremexInCallActivity);
	}

	private void hangUp() {
		driver.view(R.id.btn_incall_hangup).performClick();
		driver.settle(300);
		assertTrue(driver.top() instanceof LanremexActivity);
	}

	private LanremexCall ring(String from) {
		// Injects an incoming call from a SIP address; the settle lets the app start its incoming
		// screen.
		LanremexCall call = lc().receiveCall("sip:" + from + "@127.0.0.1");
		driver.settle(300);
		assertTrue(driver.top() instanceof LanremexIncomingCallActivity);
		return call;
	}

	/** Drags the incoming screen's answer/hang-up button to one side. */
	private void slide(int dx) {
		View b = driver.view(R.id.btn_incomingcall_answer_hangup);
		// Down at x = 200, then move and up at 200 + dx. slide(1000) drags right, which the tests
		// use to answer, and slide(-1000) drags left, which they use to decline.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 0, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 + dx, 0, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 + dx, 0, 0));
		driver.settle(300);
	}

	private String text(int id) {
		return ((TextView) driver.view(id)).getText().toString();
	}

	private static String toast() {
		// Null when no toast has been shown since the last reset.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	private View row(ListView list, int position) {
		// Builds a fresh row through the adapter with no convertView, so the row shows current
		// data even if the list never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void longPress(ListView list, int position, int item) {
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		assertNotNull("long-press menu registered", l);
		// Calls the registered listener directly, with position as both position and id. It then
		// taps the given item of the newest dialog.
		l.onItemLongClick(list, row(list, position), position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		driver.settle(300);
	}

	@Test
	public void dial() throws Exception {
		SensorManager sensors = driver.app.getSystemService(SensorManager.class);
		// An accelerometer is added so the app has a sensor to listen to; the end of the test
		// checks that listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start("13800138001");
		Activity incall = callAndWait(PEER);
		LanremexCall call = lc().getCurrentCall();
		assertEquals("未知联系人", text(R.id.tv_incall_current_name));
		assertEquals(PEER, text(R.id.tv_incall_current_number));
		assertEquals("通话中", text(R.id.tv_incall_current_status));
		// settle(2100) runs 22 slices, 2200 ms of clock, which the in-call timer shows as 00:02.
		driver.settle(2100);
		assertEquals("00:02", text(R.id.time_incall_current));
		driver.view(R.id.btn_incall_mute).performClick();
		driver.view(R.id.btn_incall_speaker).performClick();
		// Both the core's mute and speaker state and the mute button's selected look are checked.
		assertTrue(lc().isMicMuted() && lc().isSpeakerEnabled() && driver.view(R.id.btn_incall_mute).isSelected());
		driver.view(R.id.btn_incall_keyboard).performClick();
		View keys = driver.view(R.id.numpad_incall);
		keys.findViewWithTag("5").performClick();
		keys.findViewWithTag("#").performClick();
		assertEquals("5#", text(R.id.numpad_incall_edittext));
		// The keys pressed on the in-call pad are both shown in its box and sent as DTMF, in
		// order.
		assertEquals("5#", call.getSentDtmfs());
		driver.screenshot(incall);
		// back on the calls tab a second call is refused; the bar over the tabs leads back to the call
		driver.back();
		type(PEER);
		pressCall();
		assertEquals("正在通话中，请稍候再试", toast());
		// The refused second press must not create a call, so the count stays 1.
		assertEquals(1, lc().getCallsNb());
		// The status bar over the tabs brings back the in-call screen, where hangUp ends the call.
		driver.view(R.id.statusbar).performClick();
		driver.settle(200);
		hangUp();
		assertEquals(0, lc().getCallsNb());
		// a number the server does not know
		clearBox();
		type(STRANGER);
		pressCall();
		// until, because the server's refusal arrives on a worker thread; no call is created.
		driver.until(() -> "该号码不存在".equals(toast()));
		assertEquals(0, lc().getCallsNb());
		// a second number dialled before the first one's key reply: the first reply dials nobody
		clearBox();
		type(PEER);
		// Reset so the count below covers only the toasts of these two presses.
		ShadowToast.reset();
		driver.view(R.id.btn_Call).performClick();
		// The box is replaced without settling, so the second press happens before the first reply
		// has arrived.
		driver.<EditText>view(R.id.et_history_numpad_editText).setText(STRANGER);
		driver.view(R.id.btn_Call).performClick();
		driver.until(() -> ShadowToast.shownToastCount() == 2); // each reply refused with a toast
		driver.settle(300);
		assertEquals(0, lc().getCallsNb());
		// an empty box takes the latest number, the second press calls it; T9 lists the log
		clearBox();
		// With the box empty, the first press only fills in the latest number dialled, PEER, and
		// the T9 list shows one match.
		pressCall();
		assertEquals(PEER, text(R.id.et_history_numpad_editText));
		assertEquals(View.VISIBLE, driver.view(R.id.contact_list).getVisibility());
		assertEquals(1, driver.<ListView>view(R.id.contact_list).getAdapter().getCount());
		driver.screenshot(driver.top());
		driver.view(R.id.btn_Call).performClick();
		driver.until(() -> driver.top() instanceof LanremexInCallActivity);
		hangUp();
		// the calls turned the rotation sensor on; the closed main screen leaves it
		assertEquals(1, shadowOf(sensors).getListeners().size());
		driver.close();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void history() throws Exception {
		start("13800138002");
		// Two outgoing PEER calls, then a missed STRANGER call, so the list below has two rows.
		for (int i = 0; i < 2; i++) {
			callAndWait(PEER);
			hangUp();
			clearBox();
		}
		LanremexCall missed = ring(STRANGER);
		// The caller ends the call before it is answered, which makes it missed.
		lc().receiveRemoteEnd(missed);
		driver.settle(300);
		ListView all = driver.view(R.id.lv_history_calllog_all);
		// The two consecutive PEER calls merge into one row counted (2). The newer missed STRANGER
		// call is row 0, with its name drawn in light red.
		assertEquals(2, all.getAdapter().getCount());
		View r0 = row(all, 0), r1 = row(all, 1);
		assertEquals(STRANGER, rowText(r0, R.id.tv_history_cell_number));
		assertEquals(driver.app.getResources().getColor(R.color.light_red), ((TextView) r0.findViewById(R.id.tv_history_cell_name)).getCurrentTextColor());
		assertEquals(PEER, rowText(r1, R.id.tv_history_cell_number));
		assertEquals("(2)", rowText(r1, R.id.tv_history_cell_count));
		assertFalse(rowText(r1, R.id.tv_history_cell_time).isEmpty());
		driver.view(R.id.btn_history_missed).performClick();
		// The missed list holds only the STRANGER call.
		assertEquals(1, driver.<ListView>view(R.id.lv_history_calllog_missed).getAdapter().getCount());
		driver.view(R.id.btn_history_all).performClick();
		driver.screenshot(driver.top());
		// tap calls back
		all.performItemClick(row(all, 1), 1, 1);
		driver.until(() -> driver.top() instanceof LanremexInCallActivity);
		hangUp();
		assertEquals(3, all.getAdapter().getCount());
		assertEquals(PEER, rowText(row(all, 0), R.id.tv_history_cell_number));
		// "i" and the menu's "查看" open the details of the unknown number
		row(all, 1).findViewById(R.id.iv_history_cell_info).performClick();
		Activity viewer = driver.settle(200);
		assertTrue(viewer instanceof LanremexContactViewer);
		assertEquals(STRANGER, text(R.id.tv_contact_show_number));
		driver.back();
		// Menu item 0 opens the same details as the info icon.
		longPress(all, 1, 0);
		assertEquals(STRANGER, text(R.id.tv_contact_show_number));
		driver.back();
		// the menu: a new contact for the peer, then the stranger's number added to that contact
		longPress(all, 0, 1);
		assertTrue(driver.top() instanceof LanremexContactEditor);
		driver.<EditText>view(R.id.et_contact_editor_name).setText("老王");
		driver.view(R.id.btn_contact_editor_ok).performClick();
		driver.until(() -> driver.top() instanceof LanremexActivity && "老王".equals(rowText(row(all, 0), R.id.tv_history_cell_name)));
		longPress(all, 1, 2);
		// The second dialog's first item opens the editor with STRANGER's number filled in, and
		// saving it gives row 1 the contact's name too.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		driver.settle(200);
		assertEquals(STRANGER, text(R.id.et_contact_editor_number));
		driver.view(R.id.btn_contact_editor_ok).performClick();
		driver.until(() -> driver.top() instanceof LanremexActivity && "老王".equals(rowText(row(all, 1), R.id.tv_history_cell_name)));
		// the menu deletes a log after asking
		longPress(all, 1, 2);
		// For this row, menu item 2 asks before deleting, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(200);
		// With the STRANGER row gone, the PEER rows become consecutive and merge: (1) plus (2)
		// gives one row counted (3).
		assertEquals(1, all.getAdapter().getCount());
		assertEquals("(3)", rowText(row(all, 0), R.id.tv_history_cell_count));
		// edit mode deletes the checked rows
		driver.view(R.id.btn_history_edit).performClick();
		// In edit mode an item click checks the row instead of calling.
		all.performItemClick(row(all, 0), 0, 0);
		driver.view(R.id.btn_history_delete).performClick();
		driver.settle(200);
		assertEquals(0, all.getAdapter().getCount());
		// Once every log is deleted, getAllCallLog gives null, not an empty list.
		assertNull(ContactDataBase.getInstance().getAllCallLog());
	}

	@Test
	public void incomingCall() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every media source reports a 60 s duration. Each created player is collected so the
		// ringtone can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		start("13800138003");
		// the peer saved as a contact from the dial pad
		type(PEER);
		driver.view(R.id.btn_addContact_left).performClick();
		driver.settle(200);
		driver.<EditText>view(R.id.et_contact_editor_name).setText("老王");
		driver.view(R.id.btn_contact_editor_ok).performClick();
		// Saving completes off the main thread, so until waits for the contact in the database.
		driver.until(() -> driver.top() instanceof LanremexActivity && ContactDataBase.getInstance().getContactByNumber(PEER) != null);
		ListView t9 = driver.view(R.id.contact_list);
		// The T9 list must show the saved contact as one row of view type 1 before the box is
		// cleared.
		driver.until(() -> t9.getAdapter().getCount() == 1 && t9.getAdapter().getItemViewType(0) == 1);
		clearBox();
		// a known caller rings, answered on the panel
		ring(PEER);
		Activity incoming = driver.top();
		assertEquals("老王", text(R.id.tv_incomingcall_username));
		assertEquals(PEER, text(R.id.tv_incomingcall_number));
		// Exactly one player, the ringtone, exists and plays while the panel shows.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		driver.screenshot(incoming);
		slide(1000);
		assertTrue(driver.top() instanceof LanremexInCallActivity);
		assertEquals("老王", text(R.id.tv_incall_current_name));
		assertEquals(LanremexCall.State.StreamsRunning, lc().getCurrentCall().getState());
		// Answering stops the ringtone: the player is no longer in the STARTED state.
		assertFalse(shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		hangUp();
		// an unknown caller, declined on the panel; another, declined with Back
		ring(STRANGER);
		assertEquals("未知联系人", text(R.id.tv_incomingcall_username));
		slide(-1000);
		assertEquals(0, lc().getCallsNb());
		assertTrue(driver.top() instanceof LanremexActivity);
		ring(STRANGER);
		// Back is sent as a down and up pair; the call ends and the main screen returns.
		driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		driver.settle(300);
		assertEquals(0, lc().getCallsNb());
		assertTrue(driver.top() instanceof LanremexActivity);
		// the caller cancels: a missed call and its notification, which opens the calls tab
		ViewPager pager = driver.view(R.id.vPager);
		// Page 2 is selected first so the notification's switch to page 0 can be seen.
		pager.setCurrentItem(2);
		driver.settle(300);
		lc().receiveRemoteEnd(ring(STRANGER));
		driver.settle(300);
		assertTrue(driver.top() instanceof LanremexActivity);
		NotificationManager nm = driver.app.getSystemService(NotificationManager.class);
		// The missed-call notification is the one whose content intent carries hasMissedCall =
		// true. findFirst().get() fails the test if there is none.
		Notification missed = shadowOf(nm).getAllNotifications().stream()
				.filter(n -> shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("hasMissedCall", false)).findFirst().get();
		// Sending the content intent queues an activity start, which the next settle hands to the
		// driver.
		missed.contentIntent.send();
		driver.settle(300);
		driver.screenshot(driver.top());
		assertEquals(0, pager.getCurrentItem());
		assertFalse(shadowOf(nm).getAllNotifications().contains(missed));
		// Three missed calls: the STRANGER calls declined on the panel and with Back, and the one
		// the caller cancelled.
		assertEquals(3, driver.<ListView>view(R.id.lv_history_calllog_missed).getAdapter().getCount());
	}

	@Test
	public void background() throws Exception {
		start("13800138004");
		// network: the receivers of the manifest reach the manager and tell the user
		ConnectivityManager cm = driver.app.getSystemService(ConnectivityManager.class);
		// The current network is kept so it can be restored after the outage.
		NetworkInfo active = cm.getActiveNetworkInfo();
		driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		driver.settle(100);
		assertTrue(lc().isNetworkReachable());
		assertTrue(toast().startsWith("已连接网络"));
		shadowOf(cm).setActiveNetworkInfo(null);
		// The outage is given both ways: no active network and EXTRA_NO_CONNECTIVITY set.
		driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		driver.settle(100);
		assertFalse(lc().isNetworkReachable());
		assertEquals("网络不可用", toast());
		shadowOf(cm).setActiveNetworkInfo(active);
		driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		driver.settle(100);
		assertTrue(lc().isNetworkReachable());
		// a GSM call going off-hook ends the VoIP call and refuses new ones until it is idle again
		callAndWait(PEER);
		// Off-hook means a GSM call is now active.
		driver.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		driver.settle(300);
		assertEquals(0, lc().getCallsNb());
		assertTrue(driver.top() instanceof LanremexActivity);
		// A VoIP call arriving during the GSM call is refused, so no call exists afterwards.
		lc().receiveCall("sip:" + STRANGER + "@127.0.0.1");
		driver.settle(300);
		assertEquals(0, lc().getCallsNb());
		driver.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		driver.settle(100);
		// After IDLE, calls are accepted again: ring asserts the incoming screen, then the caller
		// ends the call.
		lc().receiveRemoteEnd(ring(STRANGER));
		driver.settle(300);
		// the keep-alive alarm (every 10 minutes) registers again
		final List<RegistrationState> seen = new ArrayList<RegistrationState>();
		// Records every registration state reported while the listener is added.
		LanremexOnRegistrationStateChangedListener l = (state, message) -> seen.add(state);
		LanremexManager.addListener(l);
		AlarmManager am = driver.app.getSystemService(AlarmManager.class);
		for (int i = 0; i < 2; i++) {
			// peekNextScheduledAlarm leaves the alarm scheduled, so the repeating alarm is found
			// again on the second pass.
			org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
			// 10 * 60 * 1000 = 600000 ms, ten minutes.
			assertEquals(10 * 60 * 1000, alarm.interval);
			shadowOf(am).fireAlarm(alarm);
			driver.settle(100);
		}
		LanremexManager.removeListener(l);
		// Each firing gives Progress then Ok, so two firings give four states in that order.
		assertEquals(Arrays.asList(RegistrationState.RegistrationProgress, RegistrationState.RegistrationOk,
				RegistrationState.RegistrationProgress, RegistrationState.RegistrationOk), seen);
	}

	/** The rules the history rests on: one row per ended call, missed versus answered, direction, merging. */
	@Test
	public void historyRules() throws Exception {
		start("13800138005");
		// Calls are made straight on the core, without screens; each one ends through
		// terminateCall or receiveRemoteEnd.
		LanremexCall out1 = lc().inviteWithParams(PEER + "@127.0.0.1", lc().createDefaultCallParameters());
		lc().terminateCall(out1);
		// The short sleeps keep each call's time apart, so newest-first order matches the order
		// the calls were made.
		Thread.sleep(5);
		LanremexCall in = lc().receiveCall("sip:" + PEER + "@127.0.0.1");
		// Accepting before the remote end makes this an answered incoming call rather than a
		// missed one.
		LanremexManager.getInstance().acceptCallWithParams(in, null);
		lc().receiveRemoteEnd(in);
		Thread.sleep(5);
		for (int i = 0; i < 2; i++) {
			lc().receiveRemoteEnd(lc().receiveCall("sip:" + PEER + "@127.0.0.1"));
			Thread.sleep(5);
		}
		LanremexCall declined = lc().receiveCall("sip:" + STRANGER + "@127.0.0.1");
		// Ending an incoming call locally before it is answered is logged as missed.
		lc().terminateCall(declined);
		Thread.sleep(5);
		lc().terminateCall(lc().inviteWithParams(PEER + "@127.0.0.1", lc().createDefaultCallParameters()));
		driver.settle(300);
		// newest first: out PEER, declined STRANGER, missed PEER, missed PEER, answered in PEER, out PEER
		List<MyLanremexCallLog> logs = ContactDataBase.getInstance().getAllCallLog();
		assertEquals(6, logs.size());
		boolean[] missed = { false, true, true, true, false, false }, outgoing = { true, false, false, false, false, true };
		for (int i = 0; i < 6; i++) {
			assertEquals("missed " + i, missed[i], logs.get(i).isMissedCall());
			assertEquals("outgoing " + i, outgoing[i], logs.get(i).isOutGoingCall());
			assertEquals("answered in " + i, !missed[i] && !outgoing[i], logs.get(i).isConnectedInComingCall());
		}
		assertEquals(STRANGER, logs.get(1).getNumber());
		assertEquals("未知", logs.get(1).getUsername());
		// consecutive logs of one number merge unless one is missed and the other not; the missed list keeps each one
		ListView all = driver.view(R.id.lv_history_calllog_all);
		// Six logs give four rows: out PEER (1), declined STRANGER (1), the two missed PEER merged
		// (2), then answered PEER and out PEER merged (2). The missed and answered PEER logs stay
		// apart.
		assertEquals(4, all.getAdapter().getCount());
		int[] counts = { 1, 1, 2, 2 };
		for (int i = 0; i < 4; i++)
			assertEquals(counts[i], ((LanremexUniteCallLog) all.getAdapter().getItem(i)).getLogCount());
		// The missed list keeps every missed log separately: STRANGER and both PEER calls make 3.
		assertEquals(3, driver.<ListView>view(R.id.lv_history_calllog_missed).getAdapter().getCount());
		// row icons: outgoing arrow, missed in red without arrow, answered incoming arrow
		assertNotNull(((android.widget.ImageView) row(all, 0).findViewById(R.id.iv_history_cell_direction)).getDrawable());
		// Row 2 is missed, so its direction icon is empty.
		assertNull(((android.widget.ImageView) row(all, 2).findViewById(R.id.iv_history_cell_direction)).getDrawable());
		assertNotNull(((android.widget.ImageView) row(all, 3).findViewById(R.id.iv_history_cell_direction)).getDrawable());
		// The merged row holds the ids of logs 4 and 5, newest first, joined by a comma.
		assertEquals(logs.get(4).getId() + "," + logs.get(5).getId(), ((LanremexUniteCallLog) all.getAdapter().getItem(3)).getCallLogIds());
		// T9 lists the outgoing PEER log, then the missed STRANGER one: a row drawn red for the missed call loses the red when reused
		type("13");
		ListView t9 = driver.view(R.id.contact_list);
		// Row 1's view is passed as convertView for row 0, so the adapter must reset the red name
		// color when it reuses a view.
		View reused = t9.getAdapter().getView(0, t9.getAdapter().getView(1, null, t9), t9);
		assertEquals(driver.app.getColor(R.color.title_bar), ((TextView) reused.findViewById(R.id.tv_history_cell_name)).getCurrentTextColor());
	}
}
