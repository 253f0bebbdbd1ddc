/*
 * Counts down the reading time of one received ChatMessage on a Timer and removes the message
 * everywhere when it runs out. The constructor schedules the task at once, and it ticks every
 * second on the timer's thread. Each tick sends the remaining seconds to the chat screen through
 * its Handler if that screen is open with the sender or receiver. The last tick clears the cache
 * entry, the notification and the dialog, then either tells the chat screen or deletes the history
 * row and refreshes the message list.
 */
package org.lanremex;

import android.app.AlertDialog;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 维护一个接受到的ChatMessage类与一个倒计时的时间
 */
public class TimingMessage {

	private ChatMessage message;										// 将ChatMessage对象的引用初始化给本类

	private int duration;				// 保存原阅读时间

	private int left_time;		// 计数的当前数字,初始时等于阅读时间

	private Timer timer;				// 保存传入的定时器,倒计时任务在该定时器上运行
	private AlertDialog dialog;			// 展示消息的dialog,倒计时结束时关闭

	// 倒计时的具体逻辑,专用于操作页面UI
	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			// With the default of 10, the ticks at 1s to 10s send 10 down to 1, and the tick at
			// 11s sees 0 and ends. A value of 0 or less set through setLeftTime ends the countdown
			// on the next tick.
			if (left_time <= 0) {
				// Cancelling stops the whole Timer passed to the constructor, including any other
				// tasks scheduled on it.
				timer.cancel();
				CacheUtils.removeFromTimingMsgCache(message.getId());											// 当倒计时结束时,定时器关闭,原消息从内存中删除
				LanremexService.instance().removeMessageNotification();
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
				if (LanremexChatActivity.isInstanced()
						&& (LanremexChatActivity.getInstance().getRemoteContact().equals(message.getFrom()) || LanremexChatActivity.getInstance().getRemoteContact().equals(message.getTo()))) {	// 如果正在聊天中,通知聊天界面处理该条消息
					Message msg = Message.obtain();
					msg.what = LanremexChatActivity.MSG_TIMING;
					msg.arg1 = message.getId();
					// At this point arg2 holds the end value, 0 or below, which tells the chat
					// screen the countdown is over.
					msg.arg2 = left_time;
					LanremexChatActivity.getInstance().getHandler().sendMessage(msg);
				} else {																// 如果未打开聊天界面,则从历史记录数据库删除该条消息,并通知消息列表页面更新UI
					ContactDataBase.getInstance().deleteFromHistory(message.getId());

					Message msg = Message.obtain();												
					msg.arg1 = MsgFragment.MSG_LIST_FRESH;									
					LanremexActivity.getInstance().getMsgFragment().getHandler().sendMessage(msg);
				}
			} else {
				if (LanremexChatActivity.isInstanced()
						&& (LanremexChatActivity.getInstance().getRemoteContact().equals(message.getFrom()) || LanremexChatActivity.getInstance().getRemoteContact().equals(message.getTo()))) {														// 如果正在聊天中,修改聊天页面中倒计时的UI
					Message msg = Message.obtain();
					msg.what = LanremexChatActivity.MSG_TIMING;
					msg.arg1 = message.getId();
					msg.arg2 = left_time;
					LanremexChatActivity.getInstance().getHandler().sendMessage(msg);
				}
			}
			left_time--;																									// 计数减一
		}
	};

	public TimingMessage(ChatMessage message, Timer timer) {
		this(message, timer, 10);
	}

	public TimingMessage(ChatMessage message, Timer timer, int duration) {
		this.message = message;
		this.timer = timer;
		this.duration = duration;
		left_time = duration;
		// java.util.Timer throws IllegalStateException here if the timer was already cancelled, so
		// a timer stopped by an earlier message cannot be passed in again.
		timer.schedule(task, 1000, 1000);
	}

	/**
	 * @return 当前封装的ChatMessage对象
	 */
	public ChatMessage getChatMessage() {
		return message;
	}

	public int getDuration() {
		return duration;
	}

	public void setLeftTime(int left_time) {
		this.left_time = left_time;
	}

	public void setDialog(AlertDialog dialog){
		this.dialog = dialog;
	}
	
	public AlertDialog getDialog(){
		return this.dialog;
	}
}
