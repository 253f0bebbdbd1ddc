/*
 * Defines the callbacks the core event forwarder delivers. One wide interface carries every event
 * for the service. Narrow sub-interfaces each carry a single event, so a screen implements only
 * the one it needs.
 */
package org.lanremex;

import android.media.MediaPlayer;

import org.lanremex.core.LanremexAddress;
import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexChatMessage;
import org.lanremex.core.LanremexCore.GlobalState;
import org.lanremex.core.LanremexCore.RegistrationState;

/**
 * 监听 LanremexManager 转发的核心事件，均在 UI 线程上回调。
 */
public interface LanremexSimpleListener {

	/** LanremexService 接收全部事件 */
	public static interface LanremexServiceListener {
		void onDisplayStatus(String message);
		void onGlobalStateChanged(GlobalState state, String message);
		void onRegistrationStateChanged(RegistrationState state, String message);
		void onCallStateChanged(LanremexCall call, LanremexCall.State state, String message);
		void onCallEncryptionChanged(LanremexCall call, boolean encrypted, String authenticationToken);
		/**
		 * These three have no arguments: each only says which precondition stopped an outgoing
		 * call, either a call already in progress, no call parameters, or a bad destination.
		 */
		void tryingNewOutgoingCallButAlreadyInCall();
		void tryingNewOutgoingCallButCannotGetCallParameters();
		void tryingNewOutgoingCallButWrongDestinationAddress();
		/**
		 * The last argument here is an int named isBurn, while the narrow message listener below
		 * gives the same position a database row id.
		 */
		void onMessageReceived(LanremexAddress from, LanremexChatMessage message, int isBurn);
		void onRingerPlayerCreated(MediaPlayer ringerPlayer);
	}

	/**
	 * Each narrow listener extends the outer interface, so any of them can be stored and passed
	 * around as a LanremexSimpleListener.
	 */
	public static interface LanremexOnCallStateChangedListener extends LanremexSimpleListener {
		void onCallStateChanged(LanremexCall call, LanremexCall.State state, String message);
	}

	public static interface LanremexOnRegistrationStateChangedListener extends LanremexSimpleListener {
		void onRegistrationStateChanged(RegistrationState state, String message);
	}

	/** id 为收到的消息在数据库中保存后的行 id */
	public static interface LanremexOnMessageReceivedListener extends LanremexSimpleListener {
		void onMessageReceived(LanremexAddress from, LanremexChatMessage message, int id);
	}
}
