/*
 * createAndStart builds the single instance and its core, with this object as the core's listener,
 * then applies settings. destroy stops ringing and frees the core. The core calls back on its own
 * thread: callState and messageReceived do blocking work there first, then every callback goes
 * through runOnUi. On the main thread the service listener is told first, then registered
 * listeners of the matching sub-interface. The listener list is static, so registrations outlive
 * destroy() and createAndStart.
 */
package org.lanremex;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanremex.LanremexSimpleListener.LanremexOnCallStateChangedListener;
import org.lanremex.LanremexSimpleListener.LanremexOnMessageReceivedListener;
import org.lanremex.LanremexSimpleListener.LanremexOnRegistrationStateChangedListener;
import org.lanremex.LanremexSimpleListener.LanremexServiceListener;
import org.lanremex.core.LanremexAddress;
import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexCallParams;
import org.lanremex.core.LanremexChatMessage;
import org.lanremex.core.LanremexChatRoom;
import org.lanremex.core.LanremexCore;
import org.lanremex.core.LanremexCore.EcCalibratorStatus;
import org.lanremex.core.LanremexCore.GlobalState;
import org.lanremex.core.LanremexCore.MediaEncryption;
import org.lanremex.core.LanremexCore.RegistrationState;
import org.lanremex.core.LanremexCore.Transports;
import org.lanremex.core.LanremexCoreException;
import org.lanremex.core.LanremexCoreFactory;
import org.lanremex.core.LanremexCoreListener;
import org.lanremex.core.LanremexProxyConfig;
import org.lanremex.mediastream.Log;

/**
 * 持有核心（LanremexCore），把核心的事件在 UI 线程上交给 LanremexService 和已注册的监听者；
 * 来电响铃，GSM 通话中拒接，写通话记录，保存收到的消息。
 */
public class LanremexManager implements LanremexCoreListener {

	/**
	 * Supplies the number and display name for an outgoing call; only getNumber is read here.
	 */
	public interface AddressType {
		void setNumber(CharSequence number);
		String getNumber();
		void setDisplayedName(String displayName);
		String getDisplayedName();
	}

	public interface EcCalibrationListener {
		void onEcCalibrationStatus(EcCalibratorStatus status, int delayMs);
	}

	@SuppressWarnings("serial")
	public static class LanremexConfigException extends Exception {
		public LanremexConfigException(String detail, Throwable cause) {
			super(detail, cause);
		}
	}

	private static LanremexManager instance;
	/**
	 * This defaults to true, so incoming calls ring until setGsmIdle(false) is called.
	 */
	private static boolean sGsmIdle = true;
	/**
	 * Dispatch iterates a snapshot, so a listener may add or remove itself inside a callback
	 * without a ConcurrentModificationException.
	 */
	private static final List<LanremexSimpleListener> simpleListeners = new CopyOnWriteArrayList<LanremexSimpleListener>();

	private final Context mServiceContext;
	private final LanremexServiceListener serviceListener;
	/**
	 * Bound to the main looper whatever thread builds the manager, so runOnUi always lands on the
	 * UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LanremexCore mLc;
	private MediaPlayer mRingerPlayer;
	/**
	 * The call whose ringtone is playing. Ringing stops only on a state change of this call.
	 */
	private LanremexCall mRingingCall;
	private ToneGenerator mToneGenerator;

	private LanremexManager(Context c, LanremexServiceListener listener) {
		mServiceContext = c;
		serviceListener = listener;
	}

	/**
	 * A RuntimeException in one initFromConf step skips the steps after it, but transports and
	 * reachability are still applied. A second call replaces instance with a new manager and core.
	 */
	public static synchronized void createAndStart(Context c, LanremexServiceListener listener) {
		instance = new LanremexManager(c, listener);
		instance.mLc = LanremexCoreFactory.instance().createLanremexCore(instance);
		try {
			instance.initFromConf();
		} catch (LanremexConfigException e) {
			Log.e(e, "Configuration not applied");
		}
		instance.setSignalingTransports();
		instance.updateNetworkReachability();
	}

	public static synchronized void destroy() {
		if (instance == null) return;
		instance.stopRinging();
		instance.mLc.destroy();
		instance = null;
	}

	public static LanremexManager getInstance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws NullPointerException when no manager exists. getLcIfManagerNotDestroyedOrNull is the
	 * null-returning form.
	 */
	public static LanremexCore getLc() {
		return instance.mLc;
	}

	public static LanremexCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	public static void addListener(LanremexSimpleListener listener) {
		if (!simpleListeners.contains(listener)) simpleListeners.add(listener);
	}

	public static void removeListener(LanremexSimpleListener listener) {
		simpleListeners.remove(listener);
	}

	// false 表示手机正在 GSM 通话，此时来电被拒接
	public static void setGsmIdle(boolean gsmIdle) {
		sGsmIdle = gsmIdle;
	}

	/**
	 * Filters listeners by sub-interface. A listener that implements both the call and message
	 * interfaces is returned for each, and each call returns a new list.
	 */
	private static <T> List<T> getListeners(Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (LanremexSimpleListener s : simpleListeners)
			if (type.isInstance(s)) l.add(type.cast(s));
		return l;
	}

	private void runOnUi(Runnable r) {
		// Callbacks already on the main thread run inline, in order; others are posted to the main
		// looper.
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else mHandler.post(r);
	}

	/** 用 CacheUtils 中的账号密码和 PreferencesUtil 中的域名注册（同 LoginUtils） */
	public void initAccounts() throws LanremexCoreException {
		if (!LoginUtils.login(CacheUtils.getUsername(), CacheUtils.getPassword(), PreferencesUtil.getDomain()))
			throw new LanremexCoreException("Cannot register " + CacheUtils.getUsername());
	}

	public void initFromConf() throws LanremexConfigException {
		try {
			setDTMF();
			initMediaEncryption();
			setStunServer();
			mLc.enableIpv6(PreferencesUtil.getBoolean(R.string.pref_ipv6_key, R.bool.pref_ipv6_default));
			boolean video = PreferencesUtil.getBoolean(R.string.pref_video_enable_key, R.bool.pref_video_enable_default);
			// One setting turns on both video capture and video display.
			mLc.enableVideo(video, video);
		} catch (RuntimeException e) {
			throw new LanremexConfigException("Bad configuration", e);
		}
	}

	public void setSignalingTransports() {
		setSignalingTransportsFromConfiguration(mLc.getSignalingTransportPorts());
	}

	// 所选传输方式使用设置中的端口（或随机端口），其余关闭
	public void setSignalingTransportsFromConfiguration(Transports t) {
		// The random port lies in 1024..58366, since nextInt(0xDFFF) gives 0..57342. A non-numeric
		// fixed port throws NumberFormatException.
		int port = PreferencesUtil.getBoolean(R.string.pref_transport_use_random_ports_key, R.bool.pref_transport_use_random_ports_default)
				? 1024 + new Random().nextInt(0xDFFF)
				: Integer.parseInt(PreferencesUtil.getString(R.string.pref_sip_port_key, R.string.pref_sip_port_default));
		String transport = PreferencesUtil.getString(R.string.pref_transport_key, R.string.pref_transport_default);
		// Only the transport whose key matches gets the port, and the other two get 0. If none
		// matches, all three are 0.
		t.udp = transport.equals(mServiceContext.getString(R.string.pref_transport_udp_key)) ? port : 0;
		t.tcp = transport.equals(mServiceContext.getString(R.string.pref_transport_tcp_key)) ? port : 0;
		t.tls = transport.equals(mServiceContext.getString(R.string.pref_transport_tls_key)) ? port : 0;
		mLc.setSignalingTransportPorts(t);
	}

	public void initMediaEncryption() {
		String menc = PreferencesUtil.getString(R.string.pref_media_encryption_key, R.string.pref_media_encryption_default);
		MediaEncryption me = MediaEncryption.None;
		// Any value other than the SRTP or ZRTP key gives no media encryption.
		if (menc.equals(mServiceContext.getString(R.string.pref_media_encryption_key_srtp))) me = MediaEncryption.SRTP;
		else if (menc.equals(mServiceContext.getString(R.string.pref_media_encryption_key_zrtp))) me = MediaEncryption.ZRTP;
		mLc.setMediaEncryption(me);
	}

	public void setDTMF() {
		// SIP INFO and RFC 2833 are exclusive. RFC 2833 is used unless the stored value equals the
		// SIP INFO key.
		boolean sipInfo = mServiceContext.getString(R.string.pref_sipinfo_dtmf_key).equals(PreferencesUtil.getString(R.string.pref_dtmf_key, ""));
		mLc.setUseSipInfoForDtmfs(sipInfo);
		mLc.setUseRfc2833ForDtmfs(!sipInfo);
	}

	public void setStunServer() {
		mLc.setStunServer(PreferencesUtil.getString(R.string.pref_stun_server_key, R.string.pref_stun_server_default));
	}

	/** 回声消除校准：本核心没有校准器 */
	public void startEcCalibration(EcCalibrationListener l) throws LanremexCoreException {
		// This always throws, so callers must handle the exception.
		throw new LanremexCoreException("No echo canceller calibrator in this core");
	}

	public boolean isAutoAcceptCamera() {
		// Both the video setting and the auto-accept setting must be on.
		return PreferencesUtil.getBoolean(R.string.pref_video_enable_key, R.bool.pref_video_enable_default)
				&& PreferencesUtil.getBoolean(R.string.pref_video_automatically_accept_video_key, R.bool.pref_video_automatically_accept_video_default);
	}

	public void newOutgoingCall(AddressType address) {
		newOutgoingCall(address, null);
	}

	/** secretInfo：加密通话的密钥数据（vI、idR、pkR、pkI，见 LanremexCryptoCall） */
	public void newOutgoingCall(AddressType address, Map<String, Object> secretInfo) {
		String to = address.getNumber();
		// Only one call at a time; a second attempt is reported to the service listener.
		if (mLc.isIncall()) {
			serviceListener.tryingNewOutgoingCallButAlreadyInCall();
			return;
		}
		LanremexCallParams params = mLc.createDefaultCallParameters();
		if (params == null) {
			serviceListener.tryingNewOutgoingCallButCannotGetCallParameters();
			return;
		}
		params.setSecretInfo(secretInfo);
		try {
			// 只有号码时补上当前域名；空号码由核心拒绝
			mLc.inviteWithParams(to != null && to.indexOf('@') < 0 ? to + "@" + PreferencesUtil.getDomain() : to, params);
		} catch (LanremexCoreException e) {
			Log.e(e, "Cannot call ", to);
			serviceListener.tryingNewOutgoingCallButWrongDestinationAddress();
		}
	}

	public boolean acceptCallWithParams(LanremexCall call, LanremexCallParams params) {
		try {
			// Failure is logged and reported as false; no exception reaches the caller.
			mLc.acceptCallWithParams(call, params);
			return true;
		} catch (LanremexCoreException e) {
			Log.e(e, "Accept call failed");
			return false;
		}
	}

	// 本地按键音，系统设置关闭拨号按键音时不播放
	public synchronized void playDtmf(ContentResolver r, char dtmf, int ms) {
		// The index lines up with ToneGenerator's DTMF tones: '0' to '9' give tones 0 to 9, '*'
		// gives 10 and '#' gives 11. Any other char, such as 'A', plays nothing.
		int tone = "0123456789*#".indexOf(dtmf);
		if (tone < 0 || Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0) return;
		// Created on first use at volume 80 of 100, then reused.
		if (mToneGenerator == null) mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		mToneGenerator.startTone(tone, ms);
	}

	// 仅在有连接（若设置了只用 WiFi 则须为 WiFi）时网络可达
	public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean wifiOnly = PreferencesUtil.getBoolean(R.string.pref_wifi_only_key, R.bool.pref_wifi_only_default);
		// For example, with Wi-Fi only set and a connected mobile network, the core is marked
		// unreachable.
		mLc.setNetworkReachable(!noConnectivity && info != null && info.isConnected()
				&& (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI));
	}

	public void updateNetworkReachability() {
		// Passing false leaves the decision to the active network alone.
		connectivityChanged((ConnectivityManager) mServiceContext.getSystemService(Context.CONNECTIVITY_SERVICE), false);
	}

	private synchronized void startRinging(LanremexCall call) {
		// One ringtone at a time. A second incoming call while ringing neither restarts it nor
		// replaces mRingingCall.
		if (mRingerPlayer != null) return;
		mRingingCall = call;
		mRingerPlayer = new MediaPlayer();
		try {
			mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			// prepare() needs a data source, which only the service listener can set here. A
			// failure is logged and the player is kept, so mRingerPlayer stays non-null until
			// stopRinging.
			serviceListener.onRingerPlayerCreated(mRingerPlayer);
			mRingerPlayer.setLooping(true);
			mRingerPlayer.prepare();
			mRingerPlayer.start();
		} catch (Exception e) {
			Log.e(e, "Cannot play ringtone");
		}
	}

	private synchronized void stopRinging() {
		if (mRingerPlayer == null) return;
		mRingerPlayer.release();
		// Clearing the field lets the next incoming call ring.
		mRingerPlayer = null;
		mRingingCall = null;
	}

	// ---- LanremexCoreListener：核心在调用它的线程上同步回调 ----
	@Override
	public void globalState(LanremexCore lc, final GlobalState state, final String message) {
		runOnUi(() -> serviceListener.onGlobalStateChanged(state, message));
	}

	@Override
	public void registrationState(LanremexCore lc, LanremexProxyConfig cfg, final RegistrationState state, final String message) {
		runOnUi(() -> {
			serviceListener.onRegistrationStateChanged(state, message);
			for (LanremexOnRegistrationStateChangedListener l : getListeners(LanremexOnRegistrationStateChangedListener.class))
				l.onRegistrationStateChanged(state, message);
		});
	}

	@Override
	public void callState(LanremexCore lc, final LanremexCall call, final LanremexCall.State state, final String message) {
		// 通话记录读取 call 的当前状态，所以在回调的线程上立即写（CallReleased 时写入一次）
		SaveCallLog.saveCallLog(call);
		// While a GSM call is active, incoming calls are ended at once: no ringing, and listeners
		// never see IncomingReceived.
		if (state == LanremexCall.State.IncomingReceived && !sGsmIdle) {
			lc.terminateCall(call);
			return;
		}
		runOnUi(() -> {
			// Any later state of the ringing call, such as accepted or ended, stops the ringtone;
			// changes on other calls do not.
			if (state == LanremexCall.State.IncomingReceived) startRinging(call);
			else if (call == mRingingCall) stopRinging();
			serviceListener.onCallStateChanged(call, state, message);
			for (LanremexOnCallStateChangedListener l : getListeners(LanremexOnCallStateChangedListener.class))
				l.onCallStateChanged(call, state, message);
		});
	}

	@Override
	public void callEncryptionChanged(LanremexCore lc, final LanremexCall call, final boolean encrypted, final String authenticationToken) {
		runOnUi(() -> serviceListener.onCallEncryptionChanged(call, encrypted, authenticationToken));
	}

	@Override
	public void messageReceived(LanremexCore lc, LanremexChatRoom cr, final LanremexChatMessage message) {
		// All of this runs on the core's callback thread before the UI hop: the image download and
		// the database write both block it.
		final LanremexAddress from = cr.getPeerAddress();
		final String sender = from.getUserName();
		// The body bytes are decoded as GBK.
		final String text = new String(message.getTextBytes(), Charset.forName("GBK"));
		final int type = message.getType();
		String url = message.getExternalBodyUrl();
		String me = CacheUtils.getUsername();
		long time = System.currentTimeMillis();
		// 收到的图片下载到接收目录，消息记下本地路径（聊天界面据此显示）
		String path = "";
		if (url != null && url.contains("/picture/")) {
			byte[] img = LanremexChatActivity.downloadImage(url);
			// The file keeps the URL's last segment. For example, ".../picture/a.jpg" is saved as
			// the receive directory plus "a.jpg".
			String p = FileUtils.getMessageReceiveDirectoryPath() + url.substring(url.lastIndexOf('/') + 1);
			// path stays empty if the download or the write fails. The message then counts as a
			// picture only through its url.
			if (img != null && CacheUtils.bytesToFile(p, img)) path = p;
		}
		// 阅后即焚的正文不入库，只留在 TimingMessage 里，倒计时结束即删除
		ChatMessage saved = ContactDataBase.getInstance().saveChatMessage(sender, me, 0, 1, type,
				type == 1 ? "" : text, path, url == null ? "" : url, time);
		if (saved == null) {
			Log.e("Cannot save message from ", sender);
			return;
		}
		// Message listeners get this database id, while the service listener gets the type.
		final int id = saved.getId();
		if (type == 1) {
			// The in-memory copy keeps the text with newlines removed, and status 1.
			ChatMessage burn = new ChatMessage(sender, me, id, StringUtils.deleteStrNewLine(text), "", "",
					String.valueOf(time), false, false, 1, type);
			CacheUtils.addToTimingMsgCache(id, new TimingMessage(burn, new Timer(), message.getBurnDuration()));
		}
		runOnUi(() -> {
			// No notification is shown while the chat with this sender is open.
			boolean chatOpen = LanremexChatActivity.isInstanced() && sender.equals(LanremexChatActivity.getInstance().getRemoteContact());
			if (LanremexService.isReady() && !chatOpen) {
				Contact c = ContactDataBase.getInstance().getContactByNumber(sender);
				// Falls back to the sender's number when no contact matches.
				LanremexService.instance().displayMessageNotification(c != null ? c.getDisplayName() : sender, text, type);
			}
			serviceListener.onMessageReceived(from, message, type);
			for (LanremexOnMessageReceivedListener l : getListeners(LanremexOnMessageReceivedListener.class))
				l.onMessageReceived(from, message, id);
		});
	}

	@Override
	public void displayStatus(LanremexCore lc, final String message) {
		runOnUi(() -> serviceListener.onDisplayStatus(message));
	}
}
