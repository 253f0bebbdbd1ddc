/*
 * Keeps the app's core running for as long as this Android service lives: onCreate publishes the
 * static instance that isReady and instance() return, starts the core through LanremexManager,
 * prepares the wifi lock and foreground methods, and arms a ten-minute keep-alive alarm. Core
 * callbacks then record registration state, hold wifi and CPU locks around calls and messages,
 * launch the incoming-call screen and post notifications under fixed ids. Contact lists are
 * rebuilt on the main handler under the service's monitor and read by the screens. onDestroy
 * clears the instance first, then undoes each of these steps.
 */
package org.lanremex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lanremex.compatibility.Compatibility;
import org.lanremex.core.LanremexAddress;
import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexCallLog;
import org.lanremex.core.LanremexChatMessage;
import org.lanremex.core.LanremexCore;
import org.lanremex.core.LanremexCore.GlobalState;
import org.lanremex.core.LanremexCore.RegistrationState;
import org.lanremex.core.LanremexCoreException;
import org.lanremex.core.OnlineStatus;
import org.lanremex.mediastream.Log;
import org.lanremex.mediastream.Version;

/**
 * Long-lived service that owns the core's lifetime through LanremexManager, the status bar
 * notifications, the wifi and CPU wake locks and the keep-alive alarm, and receives the core's
 * listener callbacks.
 */
public final class LanremexService extends Service implements LanremexSimpleListener.LanremexServiceListener {

	public static final String START_LANREMEX_LOGS = " ==== Phone information dump ====";

	/**
	 * Fixed notification ids, so each kind of notice replaces its own earlier one; for the call,
	 * missed-call and message notices the same number is also the PendingIntent request code,
	 * keeping their click intents apart.
	 */
	private static final int NOTIF_ID = 1;
	private static final int INCALL_NOTIF_ID = 2;
	private static final int MESSAGE_NOTIF_ID = 3;
	private static final int CUSTOM_NOTIF_ID = 4;
	private static final int MISSED_CALL_NOTIF_ID = 5;
	private NotificationManager mNM;
	private Notification mNotif;
	private Notification mCustomNotif;
	private Notification mMsgNotif;
	private Notification mIncallNotif;
	private Notification mMissedCallNotif;
	/**
	 * Counts message notices posted since the message notification was last removed; it restarts
	 * at 1 whenever mMsgNotif is null.
	 */
	private int mMsgNotifCount;	
	private WifiManager mWifiManager;
	private WifiLock mWifiLock;
	private PowerManager pm;


	/**
	 * Created with the service on the main thread, so runnables posted here, such as contact
	 * reloads, run on the main thread.
	 */
	public Handler mHandler = new Handler();
	// incallWakeLock is kept while in call
	private WakeLock mIncallWakeLock;
	private WakeLock mMessageWakeLock;
	private PendingIntent mkeepAlivePendingIntent;
	/**
	 * Read by isReady; while it is false, instance() throws even though onCreate has run.
	 */
	private boolean mTestDelayElapsed = true; // add a timer to handle
												// incoming call at boot
	private String mNotificationTitle;

	/**** 分组所有联系人 */
	private Map<String, List<Contact>> map;
	/**
	 * Flat contact list ordered by sort letter, then by ChineseCharComp within each letter; it is
	 * cleared and refilled in place and never replaced.
	 */
	private List<Contact> sortedContacts = new ArrayList<Contact>();
	/**
	 * Each distinct sort letter once, in ascending order, matching the groups in sortedContacts.
	 */
	private List<String> assortedLetters = new ArrayList<String>();

	// 注册状态
	private RegistrationState registerState;


	/**
	 * Set in onCreate and cleared at the start of onDestroy; the listener callbacks and
	 * notifyWrapper check it to drop work once teardown has begun.
	 */
	private static LanremexService instance;

	// 测试服务是否ready可用
	public static boolean isReady() {
		// True only after onCreate has run and before onDestroy clears the instance, and only
		// while mTestDelayElapsed is set.
		return instance != null && instance.mTestDelayElapsed;
	}

	//获取实例
	public static LanremexService instance() {
		// Callers get an exception rather than null, so code that can run while the service is
		// stopped must check isReady first.
		if (isReady()) return instance;

		throw new RuntimeException("LanremexService not instantiated yet");
	}

	//注册状态
	public RegistrationState getRegistrationState(){
		// Null until the core reports its first registration change.
		return registerState;
	}

	public boolean isRegistered(){
		// False before any state has been reported, since null never equals RegistrationOk.
		return registerState ==  RegistrationState.RegistrationOk;
	}	


	@Override
	public void onCreate() {
		super.onCreate();
		// Published before the core starts, so any listener callback, including one raised while
		// the core starts, passes the instance checks.
		instance = this;
		
		LanremexPreferenceManager.getInstance(this); // Preload
		// With readAgain true the XML defaults are applied on every start, but only keys that have
		// no stored value are filled in.
		PreferenceManager.setDefaultValues(this, R.xml.lanremex_preference, true);
		mNotificationTitle = getString(R.string.app_name);

		/**
		 * 这里的代码主要用来处理： log 记录 
		 */
		Log.i(START_LANREMEX_LOGS);
		dumpDeviceInformation();
		dumpInstalledLanremexInformation();

		/**
		 * 这里代码处理系统 status bar 信息
		 */
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		//非常重要，创建
		LanremexManager.createAndStart(this, this); 
		
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// High-performance wifi lock held while call media is streaming; onCallStateChanged
		// acquires and releases it.
		mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName()+"-wifi-call-lock");
		// Not reference counted: however many StreamsRunning events call acquire, the single
		// release at the end of the last call frees it.
		mWifiLock.setReferenceCounted(false);

		/**
		 * Service 前台和后台的切换
		 */
		if(Version.sdkStrictlyBelow(Build.VERSION_CODES.ECLAIR)){
			try {			
				// Before Eclair only setForeground(boolean) exists; it is looked up by reflection
				// so the class does not depend on either method at link time. A missing method
				// leaves the field null, and the compat helpers then skip it.
				mSetForeground = getClass().getMethod("setForeground", mSetFgSign);		
			} catch (NoSuchMethodException e) {
				Log.e(e, "Couldn't find foreground method");
			}		
		} else {
			try {	   	    	   
				// From Eclair on, startForeground and stopForeground are used; if either is
				// missing, the compat helpers fall back to posting or cancelling the notification
				// directly.
				mStartForeground = getClass().getMethod("startForeground", mStartFgSign);
				mStopForeground = getClass().getMethod("stopForeground", mStopFgSign);
			} catch (NoSuchMethodException e) {	    	   
				Log.e(e, "Couldn't find startGoreground or stopForeground");
			}    	
		}

		if(!mTestDelayElapsed){
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					mTestDelayElapsed = true;
				}
			}, 5000);
		}

		// Needs the core built by createAndStart above; onDestroy sets the status back to Offline
		// before it destroys the core.
		LanremexManager.getLc().setPresenceInfo(0, "", OnlineStatus.Online);
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		Intent intent = new Intent(this, KeepAliveHandler.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same broadcast PendingIntent on each
		// start, and onDestroy passes that object to cancel.
		mkeepAlivePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Wakes the device to fire KeepAliveHandler 10 minutes after start and then every 600000
		// ms (10 * 60 * 1000).
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10 * 60 * 1000, 10 * 60 * 1000, mkeepAlivePendingIntent);

	}


	/**
	 * The database is opened on the caller's thread before the worker starts; image caching runs
	 * on the worker while the contact reload is posted to the main thread, where the lists are read.
	 */
	public void loadDatas() {
		//初始化sqlite 数据库 并且打开
		ContactDataBase.getInstance().open();
		//圖片緩存到文件
		new Thread(new Runnable() {
			@Override
			public void run() {
				CacheUtils.cacheImage(LanremexService.this);
			}
		}).start();
		//把 通讯录 加到 sortedContacts 里面。
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				reloadAndSortContacts();
			}
		});
	}

	/**
	 * Returns the live list, not a copy; a reload clears and refills it on the main thread, where
	 * the screens read it.
	 */
	public synchronized List<Contact> getAllSortedContacts() {
		return sortedContacts;
	}
	
	public boolean isAllContactsEmpty(){
		return sortedContacts == null || sortedContacts.isEmpty();
	}

	public List<String> getSortedLetters() {
		return assortedLetters;
	}

	public void loadEnterpriseDatas() {
		//不处理
	}

	//从数据库加载并且排序联系人
	private synchronized void reloadAndSortContacts() {
		// Runs on the main handler and holds the service monitor, as findContactFromSortedContacts
		// does, so that scan never sees the lists half rebuilt. All three lists are cleared first,
		// so a null or empty database result leaves them empty.
		sortedContacts.clear();
		assortedLetters.clear();
		favoriteContacts.clear();
		List<Contact> allcontacts = ContactDataBase.getInstance().getAllContacts();
		if (allcontacts == null || allcontacts.isEmpty()){
			return;
		}
		// Groups contacts by sort letter; assortedLetters receives each letter once, in the order
		// it is first seen.
		map = new HashMap<String, List<Contact>>();
		// 先对第一个字母分类
		for (Iterator<Contact> iter = allcontacts.iterator(); iter.hasNext();) {
			Contact c = iter.next();
			String s = c.getSortLetter();
			// Favorites are gathered in database order during the same pass and are not sorted.
			if(c.isFavorited()){
				favoriteContacts.add(c);
			}
			if (map.containsKey(s)) { 
				map.get(s).add(c);
			} else { 
				assortedLetters.add(s);
				List<Contact> l = new ArrayList<Contact>();
				l.add(c);
				map.put(s, l);
			}
		}
		// 排序字母
		Collections.sort(assortedLetters);
		// Example: letters seen in the order B, A, B give the groups {B:[b1,b2], A:[a1]} and the
		// letters [B, A]. Sorting gives [A, B], so sortedContacts becomes a1 followed by the B
		// group in ChineseCharComp order.
		for (String s : assortedLetters) {
			List<Contact> l = map.get(s);
			Collections.sort(l, ChineseCharComp.getInstance());
			sortedContacts.addAll(l);
		}
	}

	public void updateDatasAndRefreshUI() {
		// Posted so that the reload and the screen refresh run on the main thread, whatever thread
		// calls this method.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				reloadAndSortContacts();
				// The activity is refreshed only if it exists, after the reload has finished on
				// the main thread.
				if(LanremexActivity.isInstanciated()){
					LanremexActivity.getInstance().updateDataAndRefreshUI();
				}
			}
		});
	}

	
	public synchronized Contact findContactFromSortedContacts(String worknumber) {
		// Linear scan that returns the first contact whose number exactly equals worknumber, or
		// null for a null number, an empty list or no match.
		if (worknumber == null || sortedContacts == null ||sortedContacts.isEmpty())return null;
		for (Contact contact : sortedContacts) {
			if(worknumber.equals(contact.getNumber()))return contact;
		}
		return null;
	}

	public synchronized void resetContactStoreTime(int storeTime) {
		
	}

	public synchronized void resetContactsStoreTime(List<String> users) {
		
	}

	private List<Contact> favoriteContacts = new ArrayList<Contact>();
	public List<Contact> getAllFavoriteContacts(){
		return favoriteContacts;
	}
	
	public int getFavoriteContactsCount(){
		return favoriteContacts == null ? 0 : favoriteContacts.size();
	}
	
	private void reloadFavoriteContactsAndNotifyUI() {
	}

	public String getDefaultUnLockSecret(){
		return getString(R.string.pref_secret_of_unlock_key_default);
	}
	
	//通知栏的通话对话框
	private enum IncallIconState {INCOMING, INCALL, PAUSE, VIDEO, IDLE};
	/**
	 * Each state maps to a text and a target screen, and IDLE only cancels. Nothing is posted
	 * while the core has no calls. The title is the remote user name, or the display name of the
	 * matching contact.
	 */
	private synchronized void displayCallNotification(LanremexService.IncallIconState state) {
		int notificationTextId = 0;
		Intent notificationIntent = null;
		switch (state) {
		case INCOMING:
			notificationTextId = R.string.incall_notif_incoming;
			notificationIntent = new Intent(this, LanremexIncomingCallActivity.class);
			break;
		case INCALL:
			notificationTextId = R.string.incall_notif_incall;
			notificationIntent = new Intent(this, LanremexInCallActivity.class);
			break;
		case PAUSE:
			notificationTextId = R.string.incall_notif_paused;
			notificationIntent = new Intent(this, LanremexInCallActivity.class);		
			break;
		case VIDEO:
			notificationTextId =R.string.incall_notif_video;
			notificationIntent = new Intent(this, LanremexInCallActivity.class);		
			break;
		case IDLE:
			removeCallNotification();
			return;
		default:
			throw new IllegalArgumentException("Unknown state "+state);
		}

		if(LanremexManager.getLc().getCallsNb()==0)return;
		LanremexCall call = LanremexManager.getLc().getCurrentCall();
		String title = call.getRemoteAddress().getUserName();
		Contact c = ContactDataBase.getInstance().getContactByNumber(title);
		if(c != null)title = c.getDisplayName();
		String message = getString(notificationTextId);	
		int icon = R.drawable.logo_notify_icon;
		BitmapDrawable brd = (BitmapDrawable)getResources().getDrawable(R.drawable.logo48_notify_icon);
		Bitmap bm = brd.getBitmap();
		// INCALL_NOTIF_ID as request code with FLAG_UPDATE_CURRENT makes each new state replace
		// the earlier click intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, INCALL_NOTIF_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mIncallNotif = Compatibility.createInCallNotification(this, title, message, icon, bm, contentIntent);

		notifyWrapper(INCALL_NOTIF_ID, mIncallNotif);		
	}

	/**
	 * Picks the notice from the call state. An ended call whose log status is Missed gets a
	 * missed-call notice, and any other ended call gets none here. Incoming, the three pause
	 * states and other active states map to their icon states.
	 */
	public void displayCallNotification(LanremexCall call) {
		LanremexCore lc = LanremexManager.getLc();
		if(call==null){ System.out.println("......call==null");return; }
		if(lc.getCallsNb()==0){
			displayCallNotification(IncallIconState.IDLE); 
			System.out.println("......callsNb==0");
		}
		LanremexCall.State state = call.getState();
		if (state == LanremexCall.State.CallEnd) {
			LanremexCallLog.CallStatus status = call.getCallLog().getStatus();
			if (status == LanremexCallLog.CallStatus.Missed) {
				displayMissedCallNotification(call);
			}
		} else if (state == LanremexCall.State.IncomingReceived) {
			displayCallNotification(IncallIconState.INCOMING);
		} else if (state == LanremexCall.State.Paused || state == LanremexCall.State.PausedByRemote || state==LanremexCall.State.Pausing) {
			displayCallNotification(IncallIconState.PAUSE);
		} else {	
			// Video is shown only when the current parameters have video and the camera is on;
			// otherwise the plain in-call notice is used.
			if(call.getCurrentParamsCopy().getVideoEnabled() && call.cameraEnabled()) {
				displayCallNotification(IncallIconState.VIDEO);
			} 
			else{
				displayCallNotification(IncallIconState.INCALL);}
		}
	}
	
	//此时删除 进行中 通话的通知栏
	public void removeCallNotification() {
		mNM.cancel(INCALL_NOTIF_ID);
		// The reference is dropped too, so no field keeps the cancelled notice.
		mIncallNotif = null;
	}
	
	public void displayMissedCallNotification(LanremexCall call) {
		String username = call.getRemoteAddress().getUserName();
		String title = username;
		Contact c = ContactDataBase.getInstance().getContactByNumber(username);
		if(c != null)title = c.getDisplayName();
		String message = getString(R.string.incall_notif_missed);
		int icon = R.drawable.logo_notify_icon;
		BitmapDrawable brd = (BitmapDrawable)getResources().getDrawable(R.drawable.logo48_notify_icon);
		Bitmap bm = brd.getBitmap();
		Intent notificationIntent = new Intent(this, LanremexActivity.class);
		// The hasMissedCall extra lets LanremexActivity know it was opened from this notice.
		notificationIntent.putExtra("hasMissedCall", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, MISSED_CALL_NOTIF_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mMissedCallNotif = Compatibility.createMissedCallNotification(this,title,message,icon, bm, contentIntent);
		notifyWrapper(MISSED_CALL_NOTIF_ID, mMissedCallNotif);		
		// The activity is flagged only if an instance exists.
		if(LanremexActivity.getInstance() != null)LanremexActivity.getInstance().setIsHaveMissedCallNotification(true);
	}

	public void removeMissedCallNotification() {
		mNM.cancel(MISSED_CALL_NOTIF_ID);
		mMissedCallNotif = null;
	}

	public void addNotification(Intent onclickIntent, int notificationResourceID, String title, String message) {		
		// Request code 0 here instead of the notice id. One Notification object is reused and its
		// flags and defaults are OR-ed in, so any bit set once stays set; the ongoing flag keeps
		// the notice up until removeCustomNotification.
		PendingIntent pendingIntent =PendingIntent.getActivity(this, 0, onclickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(mCustomNotif == null){
			mCustomNotif = new Notification();
		}
		mCustomNotif.icon = notificationResourceID;
		mCustomNotif.iconLevel = 0;
		mCustomNotif.when = System.currentTimeMillis();
		mCustomNotif.flags |= Notification.FLAG_ONGOING_EVENT;
		mCustomNotif.defaults |= Notification.DEFAULT_SOUND;
		mCustomNotif.defaults |= Notification.DEFAULT_VIBRATE;
		mCustomNotif.defaults |= Notification.DEFAULT_LIGHTS;
		Compatibility.setNotificationLatestEventInfo(mCustomNotif, this, title, message, pendingIntent);
		notifyWrapper(CUSTOM_NOTIF_ID,mCustomNotif);
	}
	
	public void removeCustomNotification() {
		mNM.cancel(CUSTOM_NOTIF_ID);
	}

	/**
	 * Shows fixed text: the ticker is the app name and the content is a stock missed-message
	 * string. The count rises while the notice stays up and restarts at 1 after
	 * removeMessageNotification.
	 */
	public void displayMessageNotification(String fromName,String message,int isBurn) 
	{
		Intent notificationIntent = new Intent(this, LanremexActivity.class);
		// The GoToChat extra is set on the intent that LanremexActivity receives when the notice
		// is clicked.
		notificationIntent.putExtra("GoToChat", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, MESSAGE_NOTIF_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (mMsgNotif == null) {
			mMsgNotifCount = 1;
		} else {		
			mMsgNotifCount++;
		}

		int iconID = R.drawable.logo_notify_icon;
		BitmapDrawable brd = (BitmapDrawable)getResources().getDrawable(R.drawable.logo48_notify_icon);
		Bitmap bm = brd.getBitmap();
		String tickerText = mNotificationTitle;
		String contentText = getString(R.string.message_notif_missed);
		mMsgNotif = Compatibility.createMessageNotification(this,tickerText,contentText,iconID, bm, contentIntent);

		notifyWrapper(MESSAGE_NOTIF_ID, mMsgNotif);
	}

	public void removeMessageNotification() {
		mNM.cancel(MESSAGE_NOTIF_ID);
		mMsgNotif = null;
	}
	
	/**
	 * Service 的前台和后台的切换
	 */
	private static final Class<?>[] mSetFgSign = new Class[] { boolean.class };
	private static final Class<?>[] mStartFgSign = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopFgSign = new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;

	/**
	 * Argument arrays are reused by each compat call instead of being allocated every time.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Invokes the method on this service; failures are logged, not thrown, so a failed foreground
	 * switch leaves the service as it was.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			// Should not happen.
			Log.w(e, "Unable to invoke method");
		} catch (IllegalAccessException e) {
			// Should not happen.
			Log.w(e, "Unable to invoke method");
		}
	}

	/**
	 * Prefers startForeground with the notification. Otherwise it sets the old foreground flag
	 * when that method exists and posts the notification itself, so the notice is shown on every
	 * path.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}

		if (mSetForeground != null) {
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
		notifyWrapper(id, notification);
	}

	/**
	 * Counterpart of startForegroundCompat: stopForeground(true) also removes the notification,
	 * while the fallback cancels it by id and clears the old foreground flag.
	 */
	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
			return;
		}

		mNM.cancel(id);
		if (mSetForeground != null) {
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}		
	}
	
	/**
	 * Logged once per start, after START_LANREMEX_LOGS marks the beginning of the dump.
	 */
	private void dumpDeviceInformation() {
		StringBuilder sb = new StringBuilder();
		sb.append("DEVICE=").append(Build.DEVICE).append("\n");
		sb.append("MODEL=").append(Build.MODEL).append("\n");
		sb.append("SDK=").append(Build.VERSION.SDK_INT);
		Log.i(sb.toString());
	}

	private void dumpInstalledLanremexInformation() {
		PackageInfo info = null;
		try {
			// A failed lookup is ignored, and the version is then logged as unknown below.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException nfe) {
		}
		if (info != null) {
			Log.i("Lanremex version is ", info.versionName + " (" + info.versionCode + ")");
		} else {
			Log.i("Lanremex version is unknown");
		}
	}

	private synchronized void notifyWrapper(int id,Notification notification) {
		// Drops notices once onDestroy has cleared instance, so late callbacks cannot repost what
		// cancelAll removed.
		if (instance == null) {
			Log.i("Service not ready, discarding notification");
			return;
		}
		mNM.notify(id, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; other code reaches the service through the static instance().
		return null;
	}

	@Override
	public synchronized void onDestroy() {
		System.out.println("...service.onDestroy");
		// Order matters: presence goes Offline while the core still exists, and instance is
		// cleared before teardown so callbacks and notifyWrapper stop acting.
		LanremexManager.getLc().setPresenceInfo(0, "", OnlineStatus.Offline);
		instance = null;
		LanremexManager.destroy();
		ContactDataBase.getInstance().close();
		stopForegroundCompat(NOTIF_ID);
		mNM.cancelAll(); 
		// Because the wifi lock is not reference counted, this release does not throw even when no
		// call holds it.
		mWifiLock.release();
		// Wake locks are released only if held, since releasing a counted wake lock that is not
		// held throws.
		if (mIncallWakeLock != null && mIncallWakeLock.isHeld()) {
			mIncallWakeLock.release();
		}
		if (mMessageWakeLock != null && mMessageWakeLock.isHeld()) {
			mMessageWakeLock.release();
		}
		AlarmManager am =  (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancels the repeating alarm with the same PendingIntent that onCreate created.
		am.cancel(mkeepAlivePendingIntent);
		super.onDestroy();
	}

	@Override
	public void onDisplayStatus(String message) {
	}
	@Override
	public void onGlobalStateChanged(GlobalState state, String message) {
	}

	@Override
	public void onRegistrationStateChanged(RegistrationState state, String message) {
		// Stored for getRegistrationState and isRegistered; the message is not kept.
		registerState = state;
	}

	/**
	 * Activity that onIncomingReceived starts; it is LanremexActivity unless
	 * setActivityToLaunchOnIncomingReceived changes it.
	 */
	private Class<? extends Activity> incomingReceivedActivity =
		LanremexActivity.class;
	/**
	 * Set class to start when there is an incoming call received
	 * @param c the activity to start
	 */
	public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> c) {
		incomingReceivedActivity = c;
	}
	
	protected void onIncomingReceived() {
		
		Intent intent = new Intent().setClass(this, incomingReceivedActivity);
		
		//Add flag in order to start the activity if the activity is not launched
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	public void onCallStateChanged(LanremexCall call, LanremexCall.State state,String message) {
		// Drops events that arrive after onDestroy has cleared instance.
		if (instance == null) {
			Log.i("Service not ready, discarding call state change to ",state.toString());
			return;
		}
		
		
		// Only when no activity is visible does the service start the incoming-call screen itself,
		// after setting flags that record this case for the activities.
		if (state == LanremexCall.State.IncomingReceived&& 
				GActivity.noActivityVisible()) {
			GActivity.setNoActivityVisibleAndIncomingReceived(true);
			LanremexActivity.setRunningInBackgroundWhenIncomingCall(true);
			onIncomingReceived();
			
		}
		
		// When the remote side asks for video, the local side has none, auto-accept is off and no
		// conference runs, the core is asked to defer the update; a failure is only printed.
		if (state == LanremexCall.State.CallUpdatedByRemote) {
			boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
			boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
			boolean autoAcceptCameraPolicy = LanremexManager.getInstance().isAutoAcceptCamera();
			if (remoteVideo && !localVideo && !autoAcceptCameraPolicy && !LanremexManager.getLc().isInConference()) {
				try {
					LanremexManager.getLc().deferCallUpdate(call);
				} catch (LanremexCoreException e) {
					e.printStackTrace();
				}
				
			}
		}


		// The locks are held from the first running media stream until the last call ends or
		// fails.
		if (state == LanremexCall.State.StreamsRunning) {
			// Enable wifi lock
			mWifiLock.acquire();

			if (mIncallWakeLock == null) {
				mIncallWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "incall");
			}
			// Wake locks are reference counted by default, so acquiring on every StreamsRunning
			// event would need as many releases; the isHeld check keeps a single hold, which the
			// one release below undoes.
			if (!mIncallWakeLock.isHeld()) {
				Log.i("New call active : acquiring incall (CPU only) wake lock");
				mIncallWakeLock.acquire();
			} else {
				Log.i("New call active while incall (CPU only) wake lock already active");
			}
		} else if ((state == LanremexCall.State.CallEnd || state == LanremexCall.State.Error)
				&& LanremexManager.getLc().getCallsNb() < 1) {
			// Reached only when the event ends or fails the last call, so while another call
			// remains both locks stay held.
			mWifiLock.release();

			if (mIncallWakeLock != null && mIncallWakeLock.isHeld()) {
				mIncallWakeLock.release();
				Log.i("Last call ended: releasing incall (CPU only) wake lock");
			} else {
				Log.i("Last call ended: no incall (CPU only) wake lock were held");
			}
		}		

		// The call notification is shown only when the enable_call_notification resource is true.
		boolean shouldCreateNotification=getResources().getBoolean(R.bool.enable_call_notification);
		if (shouldCreateNotification) {
			// Create or destroy call notification
			displayCallNotification(call);

		}
	}
	@Override
	public void onCallEncryptionChanged(LanremexCall call, boolean encrypted, String authenticationToken) {
	}
	@Override
	public void tryingNewOutgoingCallButAlreadyInCall() {
	}
	@Override	
	public void tryingNewOutgoingCallButCannotGetCallParameters() {
	}
	@Override
	public void tryingNewOutgoingCallButWrongDestinationAddress() {
	}	
	@Override
	public void onMessageReceived(LanremexAddress from,LanremexChatMessage message, int isBurn) {
		// Keeps the CPU awake briefly after each message, but only while the service is live.
		if (instance != null) {
			if (mMessageWakeLock == null) {
				mMessageWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "message");
			}
			// Guarded by isHeld for the same reference counting reason as the in-call lock. No
			// event ends a message, so the lock releases itself after ten seconds.
			if (!mMessageWakeLock.isHeld()) {
				Log.i("New message active : acquiring message (CPU only) wake lock");
				mMessageWakeLock.acquire(10 * 1000);
			} 
		}
	}
	public void changeRingtone(String ringtone) {
		// onRingerPlayerCreated reads this back the next time a ringer player is created.
		PreferencesUtil.putString(R.string.pref_audio_ringtone, ringtone);
		
	}
	@Override
	public void onRingerPlayerCreated(MediaPlayer ringerPlayer) {
		// Falls back to the system default ringtone URI when no ringtone preference is stored.
		String ringtone = PreferencesUtil.getString(R.string.pref_audio_ringtone, Settings.System.DEFAULT_RINGTONE_URI.toString());
		try {
			if (ringtone.startsWith("content://")) {
				ringerPlayer.setDataSource(this, Uri.parse(ringtone));
			} else{
				FileInputStream fis = new FileInputStream(ringtone);
				try {
					ringerPlayer.setDataSource(fis.getFD());
				} finally {
					// The descriptor may be closed once setDataSource returns, as MediaPlayer's
					// contract allows.
					fis.close();
				}
			}
		} catch (IOException e) {
			// On failure the player is left without a data source and the error is only logged.
			Log.e(e, "Cannot set ringtone");
		}
	}	
}
