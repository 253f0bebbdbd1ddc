/*
 * Backs a ListView of chat messages, drawing each message as an incoming (left) or outgoing
 * (right) row depending on whether its sender equals the stored username. getView inflates or
 * reuses a row and its holder. It then binds either the selection checkbox (edit mode) or the
 * avatar and time, then the content by type (text with expressions, file name, picture or
 * delete-after-read) and, for outgoing rows, the delivery status. User actions are not carried out
 * here: resend, delete, copy, save and show-picture each become an android.os.Message posted to
 * the handler given at construction. The selection map is shared with the creator and keyed by
 * adapter position. updateView(int, int) is called from outside to refresh a visible row's
 * countdown, or to have LanremexChatActivity delete the message once it reaches zero.
 */
package org.lanremex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ChatMsgAdapter extends BaseAdapter
{
	private Context context;
	private List<ChatMessage> data;
	private LayoutInflater mInflater;
	/**
	 * Selection state shared with the creator: a key is an adapter position and is present only
	 * while that row's checkbox is checked; the stored value is always true.
	 */
	private Map<Integer, Boolean> mMap;
	/**
	 * Receives user actions from the rows as Messages whose what is a LanremexChatActivity MSG_
	 * constant; delete, resend, copy and save carry the message id in arg1 and the position in
	 * arg2.
	 */
	private Handler mHandler;
	/**
	 * Used only by updateView(int, int) to reach on-screen row views directly.
	 */
	private ListView listview = null;
	/**
	 * When true, rows show the selection checkbox instead of avatar and time, and long-press menus
	 * are removed; setEditStatus does not rebind, so a change appears only when rows are next
	 * bound.
	 */
	private boolean mEditStatus = false;
	private boolean isOnline = false;

	public interface MsgViewType
	{
		/**
		 * Returned by getItemViewType(ChatMessage) and switched on in getView and updateView;
		 * getViewTypeCount reports these two.
		 */
		int INCOMING_MSG = 0;
		int OUTGOING_MSG = 1;
	}

	public ChatMsgAdapter(Context context, List<ChatMessage> data,
			Map<Integer, Boolean> map, Handler handler, ListView lv,
			boolean isOnline)
	{
		this.context = context;
		this.data = data;
		this.mMap = map;
		this.listview = lv;
		this.mHandler = handler;
		this.mInflater = LayoutInflater.from(context);
		this.isOnline = isOnline;
	}

	public boolean getEditStatus()
	{
		return mEditStatus;
	}

	public void setEditStatus(boolean editStatus)
	{
		mEditStatus = editStatus;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so no rows are requested.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	public ChatMessage getChatMessage(int position)
	{
		return (ChatMessage) getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Overload taking the message itself: a message is outgoing only when its sender string equals
	 * PreferencesUtil.getUsername(); any other sender gives an incoming row.
	 */
	public int getItemViewType(ChatMessage chatmsg)
	{
		if (PreferencesUtil.getUsername().equals(chatmsg.getFrom()))
			return MsgViewType.OUTGOING_MSG;
		else
			return MsgViewType.INCOMING_MSG;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	/**
	 * Swaps in the new list reference as is, without copying, and rebinds the visible rows.
	 */
	public void updateView(List<ChatMessage> list)
	{
		this.data = list;
		notifyDataSetChanged();
	}

	/**
	 * Refreshes the delete-after-read countdown of one message without rebinding the list. It
	 * scans data from the end and handles every item whose id is msgId, but only if that row is on
	 * screen. Adapter position i is treated as ListView position i + 1, as if one row precedes the
	 * items: with first visible 3, last visible 10 and i 5, the test 2 <= 5 <= 9 passes and child
	 * 5 - 3 + 1 = 3 is used.
	 */
	public void updateView(int msgId, int deleteTimingValue)
	{
		for (int i = data.size() - 1; i >= 0; --i)
		{
			if (data.get(i).getId() == msgId)
			{
				int firstVisibleItem = listview.getFirstVisiblePosition();
				int lastVisibleItem = listview.getLastVisiblePosition();

				int viewType = getItemViewType(data.get(i));
				switch (viewType)
				{
					case MsgViewType.INCOMING_MSG:
						if (firstVisibleItem - 1 <= i && i <= lastVisibleItem - 1)
						{
							View itemView = listview.getChildAt(i - firstVisibleItem + 1);
							// A missing child ends the whole scan, not just this match.
							if (itemView == null)
							{
								System.out.println("ChatMsgAdapter---->updateView---->view=null");
								return;
							}
							TextView tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
							// Zero or below means the countdown has ended, so LanremexChatActivity
							// deletes the message by id and position; otherwise the tip shows the
							// remaining value through the delete_after_read_msg_timing string.
							if (deleteTimingValue <= 0)
							{
								LanremexChatActivity.getInstance().deleteMessage(msgId, i);
							}
							else
							{
								tv_tip.setText(String.format(context.getResources().getString(R.string.delete_after_read_msg_timing, deleteTimingValue)));
							} 
						}
						break;
					// Outgoing rows get exactly the same handling, since both layouts have tv_tip.
					case MsgViewType.OUTGOING_MSG:
						if (firstVisibleItem - 1 <= i && i <= lastVisibleItem - 1)
						{
							View itemView = listview.getChildAt(i - firstVisibleItem + 1);
							if (itemView == null)
							{
								System.out.println("ChatMsgAdapter---->updateView---->view=null");
								return;
							}
							TextView tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
							if (deleteTimingValue <= 0)
							{
								LanremexChatActivity.getInstance().deleteMessage(msgId, i);
							}
							else
							{
								tv_tip.setText(String.format(context.getResources().getString(R.string.delete_after_read_msg_timing, deleteTimingValue)));
							} 
						}
						break;
				}
			}
		}
	}

	/**
	 * Looks up each outgoing-row view once so getView can bind through the holder; this layout
	 * adds the status icon, resend text and send progress bar that incoming rows lack.
	 */
	public void initRightViewHolder(RightViewHolder right, View contentView)
	{
		right.cbSelectMsg = (RoundCheckBox) contentView
				.findViewById(R.id.cbox_select_msg);

		right.ivHead = (RoundImageView) contentView
				.findViewById(R.id.iv_userhead);

		right.rl_time_status = (RelativeLayout) contentView
				.findViewById(R.id.rl_time_status);

		right.tvSendTime = (TextView) contentView
				.findViewById(R.id.tv_sendtime);

		right.ivStatus = (ImageView) contentView.findViewById(R.id.iv_status);

		right.tvSendAgain = (TextView) contentView
				.findViewById(R.id.tv_send_again);

		right.tvTip = (TextView) contentView.findViewById(R.id.tv_tip);

		right.pbSendMsg = (ProgressBar) contentView
				.findViewById(R.id.pbar_send_msg);

		right.rl_msg = (RelativeLayout) contentView.findViewById(R.id.rl_msg);

		right.pbLoadImage = (ProgressBar) contentView
				.findViewById(R.id.pbar_loadPic);

		right.ivPicture = (ImageView) contentView.findViewById(R.id.iv_picture);

		right.tvContent = (TextView) contentView.findViewById(R.id.tv_msg);
	}

	/**
	 * Same lookups for the incoming layout, which has no delivery-status views.
	 */
	public void initLeftViewHolder(LeftViewHolder left, View contentView)
	{
		left.cbSelectMsg = (RoundCheckBox) contentView
				.findViewById(R.id.cbox_select_msg);

		left.ivHead = (RoundImageView) contentView.findViewById(R.id.iv_userhead);

		left.rl_time_status = (RelativeLayout) contentView
				.findViewById(R.id.rl_time_status);

		left.tvSendTime = (TextView) contentView.findViewById(R.id.tv_sendtime);

		left.tvTip = (TextView) contentView.findViewById(R.id.tv_tip);

		left.rl_msg = (RelativeLayout) contentView.findViewById(R.id.rl_msg);

		left.pbLoadImage = (ProgressBar) contentView
				.findViewById(R.id.pbar_loadPic);

		left.ivPicture = (ImageView) contentView.findViewById(R.id.iv_picture);

		left.tvContent = (TextView) contentView.findViewById(R.id.tv_msg);

	}

	/**
	 * Builds or reuses a row in three stages: pick or create the holder for the message's side,
	 * bind the header (selection or avatar and time), then bind content, delete-after-read state
	 * and, for outgoing rows, delivery status. Visibilities and listeners are set on every call
	 * because a recycled row keeps whatever its previous message left.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ChatMessage chatmsg = getChatMessage(position);
		int viewType = getItemViewType(chatmsg);
		RightViewHolder rightHolder = null;
		LeftViewHolder leftHolder = null;

		if (null == convertView)
		{
			switch (viewType)
			{
				case MsgViewType.INCOMING_MSG:
					convertView = mInflater.inflate(
							R.layout.chatting_item_msg_text_left, parent, false);
					leftHolder = new LeftViewHolder();
					initLeftViewHolder(leftHolder, convertView);
					convertView.setTag(leftHolder);
					break;
				case MsgViewType.OUTGOING_MSG:
					convertView = mInflater.inflate(
							R.layout.chatting_item_msg_text_right, parent, false);
					rightHolder = new RightViewHolder();
					initRightViewHolder(rightHolder, convertView);
					convertView.setTag(rightHolder);
					break;
			}
		}
		else
		{
			// BaseAdapter's getItemViewType(int) is not overridden, so ListView may hand back a
			// row of either side; the holder's class tells which layout convertView holds, and a
			// mismatch inflates a fresh row instead.
			switch (viewType)
			{
				case MsgViewType.INCOMING_MSG:
					if (convertView.getTag() instanceof LeftViewHolder)
						leftHolder = (LeftViewHolder) convertView.getTag();
					else
					{
						convertView = mInflater.inflate(
								R.layout.chatting_item_msg_text_left, null);
						leftHolder = new LeftViewHolder();
						initLeftViewHolder(leftHolder, convertView);
						convertView.setTag(leftHolder);
					}
					break;
				case MsgViewType.OUTGOING_MSG:
					if (convertView.getTag() instanceof RightViewHolder)
						rightHolder = (RightViewHolder) convertView.getTag();
					else
					{
						convertView = mInflater.inflate(
								R.layout.chatting_item_msg_text_right, null);
						rightHolder = new RightViewHolder();
						initRightViewHolder(rightHolder, convertView);
						convertView.setTag(rightHolder);
					}
					break;
			}
		}

		switch (viewType)
		{
			case MsgViewType.INCOMING_MSG:

				if (mEditStatus)
				{
					leftHolder.cbSelectMsg.setVisibility(View.VISIBLE);
					// The listener is replaced before setChecked, so restoring this row's state
					// cannot fire a listener still bound to the recycled row's old position; the
					// new listener then fires but leaves mMap unchanged because the checked value
					// came from mMap.
					leftHolder.cbSelectMsg
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked)
								{
									if (isChecked
											&& !mMap.containsKey(position))
									{
										mMap.put(position, true);
									}
									else if (!isChecked
											&& mMap.containsKey(position))
									{
										mMap.remove(position);
									}
								}
							});
					leftHolder.cbSelectMsg.setChecked(mMap
							.containsKey(position));
					// In edit mode the avatar and time block are removed so the checkbox takes
					// their place.
					leftHolder.rl_time_status.setVisibility(View.GONE);
					leftHolder.ivHead.setVisibility(View.GONE);
				}
				else
				{
					leftHolder.cbSelectMsg.setVisibility(View.GONE);
					leftHolder.ivHead.setVisibility(View.VISIBLE);
					leftHolder.rl_time_status.setVisibility(View.VISIBLE);

					// Other party's avatar: the current contact's stored photo bytes, or the
					// default photo when there is no contact or no stored bytes.
					Bitmap headBmp = null;
					Contact contact = LanremexChatActivity.getInstance().getContact();
					if (contact == null)
						headBmp = CacheUtils.getDefaultPhoto();
					else
					{
						byte[] headBuffer = CacheUtils.getPhotoByContactId(contact.getId());
						if (headBuffer == null)
							headBmp = CacheUtils.getDefaultPhoto();
						else
							headBmp = CacheUtils.imageBytesToBitmap(headBuffer);
					}
					leftHolder.ivHead.setImageBitmap(headBmp);

					leftHolder.tvSendTime.setVisibility(View.VISIBLE);
					leftHolder.tvSendTime.setText(TimeUtils.getTimeFormat(
							chatmsg.getTimestamp(), TimeUtils.FormatFlag.MSG_DETAIL));

					// Every row but the first hides its send time when TimeUtils.ifInMinutesRange
					// finds the previous message's timestamp within 2; INVISIBLE keeps the space
					// in the layout.
					if (position != 0)
					{
						ChatMessage prevMsg = getChatMessage(position - 1);
						if (prevMsg != null)
						{
							if (TimeUtils.ifInMinutesRange(
									prevMsg.getTimestamp(),
									chatmsg.getTimestamp(), 2))
								leftHolder.tvSendTime.setVisibility(View.INVISIBLE);
							else
								leftHolder.tvSendTime.setVisibility(View.VISIBLE);
						}
					}
				}

				// The bubble takes the message id as its view id; bindMenu then attaches or clears
				// the long-press menu on both bubble and picture.
				leftHolder.rl_msg.setId(chatmsg.getId());
				bindMenu(leftHolder.rl_msg, leftHolder.ivPicture, chatmsg, position);

				Spanned msgSpan2 = null;
				String textMsg2 = chatmsg.getMessage();
				String fileUrl2 = chatmsg.getUrl();
				// Delete-after-read text is never shown in the bubble, text goes through
				// FaceConversionUtil for expressions, and a file shows the part of its URL after
				// the last "---", e.g. "x/1---report.pdf" gives "report.pdf". A message matching
				// none of the three leaves msgSpan2 null, which clears the text.
				if (chatmsg.isDeleteAfterReadTextType())
				{
					msgSpan2 = SpannableString.valueOf("");
					leftHolder.tvContent.setVisibility(View.GONE);
				}
				else if (chatmsg.isTextType())
				{
					msgSpan2 = FaceConversionUtil.getInstance()
							.getExpressionString(context, textMsg2, false);
				}
				else if (chatmsg.isFileType())
				{
					msgSpan2 = SpannableString.valueOf(fileUrl2.substring(
							fileUrl2.lastIndexOf("---") + 3, fileUrl2.length()));
				}

				leftHolder.tvContent.setText(msgSpan2);

				// A delete-after-read message counts as still timing while CacheUtils holds a
				// timing entry for its id: the tip is emptied and turned red for updateView to
				// fill, and tapping the deleting_after_read_msg icon opens the message text.
				// Without an entry, the tip shows fixed text in black and a tap only shows a
				// toast.
				if (chatmsg.isDeleteAfterReadTextType())
				{
					if (CacheUtils.getTimingMsg(chatmsg.getId()) != null)
					{
						leftHolder.tvTip.setText("");
						leftHolder.tvTip.setTextColor(context.getResources().getColor(R.color.light_red));
						leftHolder.tvTip.setVisibility(View.VISIBLE);

						// Drawables are looked up in CacheUtils first and stored in cache_drawable
						// after the first load, so later rows reuse the same instance.
						Drawable drawable = CacheUtils.getDrawableFromCache("deleting_after_read_msg", false);
						if (drawable == null)
						{
							drawable = context.getResources().getDrawable(R.drawable.deleting_after_read_msg);
							CacheUtils.cache_drawable.put("deleting_after_read_msg", drawable);
						} 
						leftHolder.ivPicture.setImageDrawable(drawable);
						leftHolder.ivPicture.setVisibility(View.VISIBLE);
						
						leftHolder.ivPicture.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								// The dialog text is read from the timing entry at tap time, not
								// from chatmsg, and the dialog is handed to that entry through
								// setDialog before showing; the positive button only closes it.
								AlertDialog dialog = new AlertDialog.Builder(context)
										.setCancelable(false)
										.setMessage(FaceConversionUtil.getInstance().getExpressionString(context, CacheUtils.getTimingMsg(chatmsg.getId()).getChatMessage().getMessage(), false))
										.setPositiveButton("确定", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{

											}
										}).create();
								CacheUtils.getTimingMsg(chatmsg.getId()).setDialog(dialog);	
								dialog.show();
							}
						});
					}
					else
					{
						leftHolder.tvTip.setText("该消息已被焚毁");
						leftHolder.tvTip.setTextColor(context.getResources().getColor(R.color.black));
						leftHolder.tvTip.setVisibility(View.VISIBLE);

						Drawable drawable = CacheUtils.getDrawableFromCache("deleted_after_read_msg", false);
						if (drawable == null)
						{
							drawable = context.getResources().getDrawable(R.drawable.deleted_after_read_msg);
							CacheUtils.cache_drawable.put("deleted_after_read_msg", drawable);
						}
						leftHolder.ivPicture.setImageDrawable(drawable);
						leftHolder.ivPicture.setVisibility(View.VISIBLE); 

						leftHolder.ivPicture.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								ToastUtil.showShort("该消息已被焚毁");
							}
						});
					} 
				}
				else if (chatmsg.isTextType())
				{
					// Plain text: only the bubble text is visible, and any picture or tip left by
					// a recycled row is hidden.
					leftHolder.tvContent.setVisibility(View.VISIBLE);
					leftHolder.ivPicture.setVisibility(View.GONE);
					leftHolder.tvTip.setVisibility(View.GONE);
				}
				else
					bindPictureOrFile(leftHolder.tvContent, leftHolder.ivPicture, leftHolder.tvTip, chatmsg);
				break;
			case MsgViewType.OUTGOING_MSG:
				// Same selection handling as incoming rows, except the avatar becomes INVISIBLE
				// rather than GONE, so it keeps its space.
				if (mEditStatus)
				{
					rightHolder.cbSelectMsg.setVisibility(View.VISIBLE);
					rightHolder.cbSelectMsg
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked)
								{
									if (isChecked
											&& !mMap.containsKey(position))
									{
										mMap.put(position, true);
									}
									else if (!isChecked
											&& mMap.containsKey(position))
									{
										mMap.remove(position);
									}
								}
							});
					rightHolder.cbSelectMsg.setChecked(mMap
							.containsKey(position));
					rightHolder.rl_time_status.setVisibility(View.GONE);
					rightHolder.ivHead.setVisibility(View.INVISIBLE);
				}
				else
				{
					rightHolder.cbSelectMsg.setVisibility(View.GONE);
					rightHolder.ivHead.setVisibility(View.VISIBLE);
					rightHolder.rl_time_status.setVisibility(View.VISIBLE);
					// The user's own avatar is always the default photo.
					rightHolder.ivHead.setImageBitmap(CacheUtils.getDefaultPhoto());
					rightHolder.tvSendTime.setVisibility(View.VISIBLE);
					rightHolder.tvSendTime.setText(TimeUtils.getTimeFormat(
							chatmsg.getTimestamp(), TimeUtils.FormatFlag.MSG_DETAIL));

					if (position != 0)
					{
						ChatMessage prevMsg = getChatMessage(position - 1);
						if (prevMsg != null)
						{
							if (TimeUtils.ifInMinutesRange(
									prevMsg.getTimestamp(),
									chatmsg.getTimestamp(), 2))
								rightHolder.tvSendTime.setVisibility(View.INVISIBLE);
							else
								rightHolder.tvSendTime.setVisibility(View.VISIBLE);
						}
					}
				}

				rightHolder.rl_msg.setId(chatmsg.getId());
				bindMenu(rightHolder.rl_msg, rightHolder.ivPicture, chatmsg, position);

				int status = getChatMessage(position).getStatus();
				// 0: not delivered, 1: delivered, 2: sending
				if (status == 0)
				{
					// A failed send shows the not-delivered icon and the resend text, whose click
					// handler is set below; the progress bar appears only while sending.
					rightHolder.ivStatus.setVisibility(View.VISIBLE);
					rightHolder.ivStatus
							.setImageResource(R.drawable.chat_message_not_delivered);
					rightHolder.tvSendAgain.setVisibility(View.VISIBLE);
					rightHolder.pbSendMsg.setVisibility(View.GONE);
				}
				else if (status == 1)
				{
					rightHolder.ivStatus.setVisibility(View.GONE);
					rightHolder.tvSendAgain.setVisibility(View.GONE);
					rightHolder.pbSendMsg.setVisibility(View.GONE);
				}
				else if (status == 2)
				{
					rightHolder.ivStatus.setVisibility(View.GONE);
					rightHolder.tvSendAgain.setVisibility(View.GONE);
					rightHolder.pbSendMsg.setVisibility(View.VISIBLE);
				}

				// Posts MSG_SEND_AGAIN with the message id and position, the same message the resend
				// choice in showDialog posts.
				rightHolder.tvSendAgain.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Message msg = Message.obtain();
						msg.arg1 = ((ChatMessage) getItem(position)).getId();
						msg.arg2 = position;
						msg.what = LanremexChatActivity.MSG_SEND_AGAIN;
						mHandler.sendMessage(msg);
					}
				});

				// Same content rules as incoming rows, except delete-after-read text leaves
				// msgSpan null instead of an empty span, which equally shows no text.
				Spanned msgSpan = null;
				String textMsg = chatmsg.getMessage();
				String fileUrl = chatmsg.getUrl();
				if (chatmsg.isDeleteAfterReadTextType())
				{
					rightHolder.tvContent.setVisibility(View.GONE);
				}
				else if (chatmsg.isTextType())
				{

					msgSpan = FaceConversionUtil.getInstance()
							.getExpressionString(context, textMsg, false);
				}
				else if (chatmsg.isFileType())
				{
					msgSpan = SpannableString.valueOf(fileUrl.substring(
							fileUrl.lastIndexOf("---") + 3, fileUrl.length()));
				}

				rightHolder.tvContent.setText(msgSpan);

				// Same timing or burned handling as incoming rows, using the outgoing holder's
				// views.
				if (chatmsg.isDeleteAfterReadTextType())
				{
					if (CacheUtils.getTimingMsg(chatmsg.getId()) != null)
					{
						rightHolder.tvTip.setText("");
						rightHolder.tvTip.setTextColor(context.getResources().getColor(R.color.light_red));
						rightHolder.tvTip.setVisibility(View.VISIBLE);

						Drawable drawable = CacheUtils.getDrawableFromCache("deleting_after_read_msg", false);
						if (drawable == null)
						{ 
							drawable = context.getResources().getDrawable(R.drawable.deleting_after_read_msg);
							CacheUtils.cache_drawable.put("deleting_after_read_msg", drawable);
						}
						rightHolder.ivPicture.setImageDrawable(drawable);
						rightHolder.ivPicture.setVisibility(View.VISIBLE);

						rightHolder.ivPicture.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								AlertDialog dialog = new AlertDialog.Builder(context)
										.setCancelable(false)
										.setMessage(FaceConversionUtil.getInstance().getExpressionString(context, CacheUtils.getTimingMsg(chatmsg.getId()).getChatMessage().getMessage(), false))
										.setPositiveButton("确定", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{

											}
										}).create();
								CacheUtils.getTimingMsg(chatmsg.getId()).setDialog(dialog);
								dialog.show();
							}
						});
					}
					else
					{
						rightHolder.tvTip.setText("该消息已被焚毁");
						rightHolder.tvTip.setTextColor(context.getResources().getColor(R.color.black));
						rightHolder.tvTip.setVisibility(View.VISIBLE);

						Drawable drawable = CacheUtils.getDrawableFromCache("deleted_after_read_msg", false);
						if (drawable == null)
						{ 
							drawable = context.getResources().getDrawable(R.drawable.deleted_after_read_msg);
							CacheUtils.cache_drawable.put("deleted_after_read_msg", drawable);
						}
						rightHolder.ivPicture.setImageDrawable(drawable);
						rightHolder.ivPicture.setVisibility(View.VISIBLE);

						rightHolder.ivPicture.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								ToastUtil.showShort("该消息已被焚毁");
							}
						});
					}
				}
				else if (chatmsg.isTextType())
				{
					rightHolder.tvContent.setVisibility(View.VISIBLE);
					rightHolder.ivPicture.setVisibility(View.GONE);
					rightHolder.tvTip.setVisibility(View.GONE);
				}
				else
					bindPictureOrFile(rightHolder.tvContent, rightHolder.ivPicture, rightHolder.tvTip, chatmsg);

				break;
		}
		return convertView;
	}

	/** 图片消息显示图片（点按看大图），文件消息显示文件图标和文件名 */
	private void bindPictureOrFile(TextView content, ImageView picture, TextView tip, final ChatMessage chatmsg)
	{
		// A picture hides the bubble text while a file keeps its name visible; the image comes
		// from CacheUtils.getBitmap keyed by the picture path, or by "bitmap_file" for every file.
		tip.setVisibility(View.GONE);
		content.setVisibility(chatmsg.isPictureType() ? View.GONE : View.VISIBLE);
		picture.setVisibility(View.VISIBLE);
		picture.setImageBitmap(CacheUtils.getBitmap(chatmsg.isPictureType() ? String.valueOf(chatmsg.getPath()) : "bitmap_file"));
		// Every message gets a listener, so a recycled picture listener never lingers, but
		// non-pictures return at once; a picture tap posts MSG_SHOW_PICTURE with the path under
		// "path" in the message's data bundle.
		picture.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!chatmsg.isPictureType())
					return;
				Message msg = Message.obtain();
				msg.what = LanremexChatActivity.MSG_SHOW_PICTURE;
				msg.getData().putString("path", String.valueOf(chatmsg.getPath()));
				mHandler.sendMessage(msg);
			}
		});
	}

	/** 长按消息（或其图片）弹出 showDialog 菜单；编辑状态下和阅后即焚消息没有菜单 */
	private void bindMenu(View bubble, View picture, final ChatMessage chatmsg, final int position)
	{
		// A null listener together with setLongClickable(false) also clears a menu the recycled
		// row had.
		View.OnLongClickListener menu = mEditStatus || chatmsg.isDeleteAfterReadTextType() ? null : new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				showDialog(chatmsg.getId(), position);
				return true;
			}
		};
		for (View v : new View[] { bubble, picture })
		{
			v.setOnLongClickListener(menu);
			v.setLongClickable(menu != null);
		}
	}

	/**
	 * Views of an outgoing row, filled once by initRightViewHolder and kept as the row's tag.
	 */
	static class RightViewHolder
	{
		public RoundCheckBox cbSelectMsg;
		public RoundImageView ivHead;
		public RelativeLayout rl_time_status;
		public TextView tvSendTime;
		public ImageView ivStatus;
		public TextView tvSendAgain;
		public ProgressBar pbSendMsg;
		public ProgressBar pbLoadImage;
		public ImageView ivPicture;
		public TextView tvTip;
		public TextView tvContent;
		public RelativeLayout rl_msg;

	}

	/**
	 * Views of an incoming row, filled by initLeftViewHolder; it has no delivery-status views.
	 */
	static class LeftViewHolder
	{
		public RoundCheckBox cbSelectMsg;
		public RoundImageView ivHead;
		public RelativeLayout rl_time_status;
		public TextView tvSendTime;
		public ProgressBar pbLoadImage;
		public ImageView ivPicture;
		public TextView tvTip;
		public TextView tvContent;
		public RelativeLayout rl_msg;

	}

	/**
	 * Builds the long-press menu for one message. The message is reloaded from ContactDataBase by
	 * id, so its status and type come from storage, not from the adapter list. Status 0 offers
	 * resend; any other status offers copy, save picture or save file by type. The choice is only
	 * posted to mHandler, not carried out here.
	 */
	public void showDialog(final int msgId, final int position)
	{
		final ChatMessage msg = ContactDataBase.getInstance().getChatMessageById(
				msgId);
		String[] items = null;
		if (msg.getStatus() == 0)
			items = new String[]
			{ "删除消息", "重新发送" };
		else
			items = new String[]
			{ "删除消息", msg.isTextType() ? "复制文本" : msg.isPictureType() ? "保存图片"
					: "保存文件" };

		AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogTheme)
		.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Item 0 always posts MSG_DELETE. Item 1 posts MSG_SEND_AGAIN, MSG_COPY, MSG_SAVE_PICTURE or
				// MSG_SAVE_FILE, using the same tests that chose its label.
				switch (which)
				{
					case 0:// 删除消息
					{
						Message handlerMsg = Message.obtain();
						handlerMsg.arg1 = msgId;
						handlerMsg.arg2 = position;
						handlerMsg.what = LanremexChatActivity.MSG_DELETE;
						mHandler.sendMessage(handlerMsg);
						break;
					}
					case 1:// 复制文本 or 保存图片 or 保存文件 or 重新发送
					{
						Message handlerMsg = Message.obtain();
						handlerMsg.arg1 = msgId;
						handlerMsg.arg2 = position;
						handlerMsg.what = msg.getStatus() == 0 ? LanremexChatActivity.MSG_SEND_AGAIN
								: msg.isTextType() ? LanremexChatActivity.MSG_COPY
										: msg.isPictureType() ? LanremexChatActivity.MSG_SAVE_PICTURE
												: LanremexChatActivity.MSG_SAVE_FILE;
						mHandler.sendMessage(handlerMsg);
						break;
					}
				}
			}
		}).create();

		dialog.show();
	}
}
