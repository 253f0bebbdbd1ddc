/*
 * Shows the conversation list, one row per peer with that peer's latest message, newest first, and
 * lets the user open, select and delete conversations. loadData fills map from ContactDataBase.
 * freshView then flattens and sorts map into list through getLatestMessages and binds list to
 * MsgAdapter, so loadData must run before freshView. checkedMap is the same instance the adapter
 * writes checked row positions into while in edit mode; deleteMessages and onMessageReceived read
 * and rewrite it. Other code can ask for a reload through the Handler, or push single messages and
 * friend changes directly.
 */
package org.lanremex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanremex.core.LanremexAddress;
import org.lanremex.core.LanremexChatMessage;
import org.lanremex.core.LanremexFriend;

/**
 * 会话列表Fragment
 */
public class MsgFragment extends Fragment implements View.OnClickListener {
	private TextView tv_edit, tv_cancel;
	private ImageView iv_delete;
	private ImageView ib_new_message;
	private ListView lv_msgs;
	/**
	 * Latest item per conversation, keyed as loadData returns it and by sender user name in
	 * onMessageReceived; entries are updated in place there and removed by deleteMessages.
	 */
	private Map<String, MsgListItem> map;
	/**
	 * Sorted view of map's values; getLatestMessages refills this same instance, which the adapter
	 * also holds.
	 */
	private List<MsgListItem> list;
	private MsgAdapter adapter;
	private LinearLayout msg_llNoMsgList;
	/**
	 * Carried in Message.arg1, not in what, to request a reload from the database and a redraw.
	 */
	public static final int MSG_LIST_FRESH = 1; // 上下文中采用这个常量调用更新UI方法

	private String local; // 本地账号
	private String remote; // 对方账号
	 /**
	  * Only true values are stored and a position is removed when unchecked, so the key set is
	  * exactly the selected rows.
	  */
	 private Map<Integer, Boolean> checkedMap; // checkedMap表示每一个自项是否被选中
	 
	 /**
	  * Built with the default constructor, so it delivers on the Looper of the thread that creates
	  * the fragment.
	  */
	 private Handler mHandler = new Handler() {
			
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				
				int flag = msg.arg1;
				switch(flag) {
				case MSG_LIST_FRESH:
					loadData();
					freshView();
					break;
				}
				
			}
		};
		
		public Handler getHandler() {
			return mHandler;
		}
	 
	public Map<String, MsgListItem> getMap() {
		return map;
	}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			list = new ArrayList<MsgListItem>();
			checkedMap = new HashMap<Integer, Boolean>();

			// local must be set before loadData, since the history query and the choice of peer in
			// each row both use it.
			local = PreferencesUtil.getUsername();
			
			// Data is loaded before any view exists; the first freshView waits for onCreateView,
			// where lv_msgs is found.
			loadData(); 
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("MsgFragment onCreateView");
		View view = inflater.inflate(R.layout.lanremex_messages, container, false);

		lv_msgs = (ListView) view.findViewById(R.id.lv_msg);
		tv_edit = (TextView) view.findViewById(R.id.msg_title_edit);
		tv_cancel = (TextView) view.findViewById(R.id.msg_title_cancel);
		iv_delete = (ImageView) view.findViewById(R.id.msg_title_delete);
		msg_llNoMsgList = (LinearLayout) view.findViewById(R.id.msg_llNoMsgList);
		
		tv_edit.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		
		new EmojiThread().start();

		lv_msgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In edit mode a tap only toggles the row's checkbox, whose listener set in
				// getView adds or removes that position in checkedMap.
				if (adapter.mEditStatus) {
					ViewHolder holder = (ViewHolder) view.getTag();
					holder.cb_select.toggle();
				} else {
					MsgListItem msgItem = (MsgListItem) lv_msgs.getItemAtPosition(position);

					Intent intent = new Intent(getActivity(), LanremexChatActivity.class);
					Contact contact = msgItem.getContact();
					String name;
					// Rows with a stored contact pass the Contact; others pass the peer as sendTo,
					// taking whichever of from and to is not the local account.
					if (contact != null) {
						name = contact.getNumber();
						intent.putExtra("contact", contact);
						startActivity(intent);
					} else {
						ChatMessage cm = msgItem.getChatMsg();
						if (cm.getFrom().equals(local)) {
							name = cm.getTo();
						} else {
							name = cm.getFrom();
						}
						intent.putExtra("sendTo", name);
						startActivity(intent);
					}

					// Marks the conversation read and reloads, so the row's unread dot and the
					// activity's new-message icon are recomputed.
					ContactDataBase.getInstance().updateIfRead(local, name);

					loadData();
					freshView();
					
					LanremexService.instance().removeMessageNotification();
				}
			}
		});

		ib_new_message = (ImageView) view.findViewById(R.id.msg_title_new_message);
		ib_new_message.setOnClickListener(this);

		freshView();
		return view;
	}
	
	

	private void updateNewMsgIcon() {
		boolean hasUnread = false; 
		
		// With no conversations the indicator in LanremexActivity is hidden; otherwise it shows
		// while any row's latest message is unread.
		if (list == null || list.size() == 0) {
			LanremexActivity.getInstance().getIVNewMsg().setVisibility(View.GONE); 
			return; 
		}
		
		for (MsgListItem item : list) {
			if (item.getChatMsg().getIsRead() == false) {
				hasUnread = true; 
				break; 
			}
		}
		
		if (hasUnread) {
			LanremexActivity.getInstance().getIVNewMsg().setVisibility(View.VISIBLE); 
		} else {
			LanremexActivity.getInstance().getIVNewMsg().setVisibility(View.GONE); 
		}
	}

	private void updateNoMsgList() {
		if (list == null || list.size() == 0) {
			lv_msgs.setVisibility(View.GONE);
			msg_llNoMsgList.setVisibility(View.VISIBLE); 
		} else {
			lv_msgs.setVisibility(View.VISIBLE);
			msg_llNoMsgList.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_title_edit:
			changeUIState();
			break;
		case R.id.msg_title_cancel:
			changeUIState();
			break;
		case R.id.msg_title_delete:
			deleteMessages();
			break;
		// Opens the chat screen with neither a contact nor a sendTo extra.
		case R.id.msg_title_new_message:
			Intent intent = new Intent(getActivity(),
					LanremexChatActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * A null result becomes an empty map, so onMessageReceived can call containsKey and put
	 * without a null check.
	 */
	public void loadData() {
		map = ContactDataBase.getInstance().getLatestChatMessageHistory(local);
		if (map == null) {
			map = new HashMap<String, MsgListItem>(); 
		}
	}

	public void freshView() {
		// getLatestMessages returns null only for a null map; list is then emptied so the adapter
		// and the empty-state view show nothing.
		List<MsgListItem> latest = getLatestMessages(map);
		if (latest != null) {
			list = latest; 
		} else {
			list.clear(); 
		}
		setAdapter(list);
		
		// Run after setAdapter so both read the newly sorted list.
		updateNewMsgIcon(); 
		updateNoMsgList(); 
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Gives the peer passed to deleteFromHistory and map.remove: the contact's number when
	 * present, otherwise the side of the message that is not local. Example: from equal to local
	 * and to X gives X.
	 */
	public String getNumFromMsgListItem(MsgListItem item) {
		if (item == null) {
			return null;
		}

		Contact contact = item.getContact();
		if (contact != null) {
			return contact.getNumber();
		} else {
			ChatMessage cm = item.getChatMsg();

			if (cm.getFrom().equals(local)) {
				return cm.getTo();
			} else {
				return cm.getFrom();
			}
		}
	}

	/**
	 * 编辑事件监听
	 */
	
	public void changeUIState() {
		// Does nothing until setAdapter has created the adapter, which needs a non-empty list.
		if (adapter == null) {
			return;
		}
		boolean editStatus = adapter.getEditStatus();

		if (editStatus) {
			adapter.setEditStatus(false);
			// Leaving edit mode discards the selection, so positions never carry over into the
			// next edit session.
			checkedMap.clear();
			tv_edit.setVisibility(View.VISIBLE);// 出现“编辑”字符
			ib_new_message.setVisibility(View.VISIBLE);
			tv_cancel.setVisibility(View.GONE);
			iv_delete.setVisibility(View.GONE);
		} else {
			adapter.setEditStatus(true);
			tv_cancel.setVisibility(View.VISIBLE);
			iv_delete.setVisibility(View.VISIBLE);
			tv_edit.setVisibility(View.GONE);
			ib_new_message.setVisibility(View.GONE);
		}

		// With no rows neither Edit nor Cancel is offered, whichever branch ran above.
		if (list == null || list.isEmpty()) {
			tv_edit.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
		}

		// Redraws every row so each shows a checkbox or an avatar to match the new mode.
		adapter.updateList(list);
	}

	/**
	 * 删除操作监听
	 */

	private void deleteMessages() {
		// Nothing is selected: shows a prompt and stays in edit mode.
		if (checkedMap == null || checkedMap.isEmpty()) {
			ToastUtil.showShort("请选择删除项");
			return;
		}

		List<Map.Entry<Integer, Boolean>> mappingList = new ArrayList<Map.Entry<Integer, Boolean>>(
				checkedMap.entrySet());

		// 通过比较器实现比较排序
		Collections.sort(mappingList,
				new Comparator<Map.Entry<Integer, Boolean>>() {
					public int compare(Map.Entry<Integer, Boolean> mapping1,
							Map.Entry<Integer, Boolean> mapping2) {
						return -mapping1.getKey().compareTo(mapping2.getKey()); // 逆序
					}
				});

		// Positions are removed highest first so that each removal leaves the lower ones still
		// pending valid. With {1, 3} checked, removing 1 first would move old row 3 to index 2.
		for (Map.Entry<Integer, Boolean> mapping : mappingList) {
			Integer position = mapping.getKey();
			
			String num = getNumFromMsgListItem(list.get(position));
			// Deletes the stored history for that peer and drops its map entry, so a later
			// freshView without loadData does not bring it back.
			ContactDataBase.getInstance().deleteFromHistory(local, num); 
			
			map.remove(num); 
			removeFromList(position);
		}
		ToastUtil.showShort("删除成功");

		// Reaching here needs a non-empty checkedMap, which only edit mode fills. This toggle
		// therefore leaves edit mode, clears checkedMap and rebinds the shortened list.
		changeUIState();
		updateNewMsgIcon();
		updateNoMsgList();

		System.gc();
	}

	/**
	 * Creates the adapter once, on the first non-empty list, and hands it checkedMap; later calls
	 * only rebind the list. Edit is shown only when rows exist and edit mode is off.
	 */
	private void setAdapter(List<MsgListItem> list) {
		if (list != null && list.size() != 0) {
			if (adapter == null) {
				adapter = new MsgAdapter(getActivity(), list, checkedMap);
				lv_msgs.setAdapter(adapter);
			}
			if (!adapter.getEditStatus()) {
				tv_edit.setVisibility(View.VISIBLE);
			}
			adapter.updateList(list);
		} else {
			tv_edit.setVisibility(View.GONE);
		}
	}

	private void removeFromList(int position) {
		list.remove(position); 
	}

	/**
	 * Merges one incoming message without a full reload, keyed by the sender's user name. An
	 * existing entry gets the stored message by id; a new one is built with whatever contact
	 * matches, possibly null. Returns early only while list is null.
	 */
	public void onMessageReceived(int id, LanremexAddress from,
			LanremexChatMessage message) {
		if (list == null) {
			return; 
		}
		
		ChatMessage chatMsg = ContactDataBase.getInstance()
				.getChatMessageById(id);

		String num = from.getUserName(); 
		
		if (map.containsKey(num)) {
			map.get(from.getUserName()).setChatMsg(
					ContactDataBase.getInstance().getChatMessageById(id));
		} else {
			Contact contact = ContactDataBase.getInstance().getContactByNumber(
					num);
			MsgListItem msgItem = new MsgListItem(contact, chatMsg);
			map.put(num, msgItem);
		}
		
		// Re-sorted so the peer just messaged moves to the top. Checked rows keep their
		// conversations, whose positions the sort may change.
		List<MsgListItem> checked = new ArrayList<MsgListItem>();
		for (Integer position : checkedMap.keySet()) checked.add(list.get(position));
		list = getLatestMessages(map); 
		checkedMap.clear();
		// indexOf finds the same objects because map values are updated in place. Example: row 2
		// is checked for peer B and a message arrives from peer C at row 4; C sorts to row 0, B
		// shifts to row 3, and checkedMap becomes {3: true}.
		for (MsgListItem item : checked) checkedMap.put(list.indexOf(item), true);
		setAdapter(list); 
		
		updateNoMsgList(); 
	}

	private List<MsgListItem> getLatestMessages(
			Map<String, MsgListItem> history) {
		// Refills the field list in place and returns it, so the adapter's reference stays
		// current; list must already exist, which onCreate ensures. Sorting uses
		// MsgListItem.compareTo, newest first.
		if (history != null) {
			if (list != null && list.size() > 0) {
				list.clear();
			}
			// 遍历map取出最新一条数据放进list并排序
			Set<Map.Entry<String, MsgListItem>> set = history.entrySet();

			for (Iterator<Map.Entry<String, MsgListItem>> it = set.iterator(); it
					.hasNext();) {
				Map.Entry<String, MsgListItem> entry = it.next();
				MsgListItem msgItem = entry.getValue();
				list.add(msgItem);
			}

			Collections.sort(list);
		} else {
			Log.i("getLatestMessages", "map == null");
			return null;
		}
		return list;
	}
	
	/**
	 * Attaches the friend to the first row whose contact number equals the friend's user name;
	 * rows are not redrawn here.
	 */
	public void updateFriendStatus(LanremexFriend friend) {
		if (friend == null || list == null || list.isEmpty()) {
			return; 
		}
		
		for (MsgListItem item: list) {
			Contact contact = item.getContact(); 
			
			if (contact != null) {
				String sipNumber = friend.getAddress().getUserName(); 
				String number = contact.getNumber(); 
				
				if (number != null && !number.isEmpty() && number.equals(sipNumber)) {
					contact.setFriend(friend);
					
					break; 
				}
			}
		}
	}

	/**
	 * 非线程安全
	 */
	public void invalidate() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The same reload and redraw as a MSG_LIST_FRESH message, but run on the caller's thread.
	 */
	public void resetListViews() {
		loadData(); 
		freshView(); 
	}

	/**
	 * 重新设置好友状态
	 */
	private void refreshMsgListItemStatus() {
		// Copies the friend from the service's contact with the same number onto each row's
		// contact; rows with no contact or no match are left as they are.
		if (list == null || list.isEmpty()) {
			return;
		}
		
		for (MsgListItem item: list) {
			Contact msgContact = item.getContact();
			if (msgContact != null) {
				Contact c = LanremexService.instance().findContactFromSortedContacts(msgContact.getNumber()); 
				if (c != null) { 
					msgContact.setFriend(c.getFriend());
				}
			}
		}
	}


	/**
	 * 表情转换线程
	 */
	protected class EmojiThread extends Thread {
		@Override
		public void run() {
			// Loads the emoji text for FaceConversionUtil off the UI thread; onCreateView starts
			// one each time the view is built.
			FaceConversionUtil.getInstance().getFileText(getActivity());
		}
	}

	
/**
 * 绑定会话列表的适配器
 */
private class MsgAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Same instances as the fragment's list and checkedMap; updateList only swaps this
		 * reference and redraws.
		 */
		private List<MsgListItem> mlist;

		/**
		 * 序号
		 */
		private Map<Integer, Boolean> mMap;
		/**
		 * Read directly by the fragment's onItemClick to decide between toggling and opening a
		 * chat.
		 */
		private boolean mEditStatus = false;

		public MsgAdapter(Context context, List<MsgListItem> l,
				Map<Integer, Boolean> map) {

			mInflater = LayoutInflater.from(context);
			this.mlist = l;
			this.mMap = map;

		}

		public boolean getEditStatus() {
			return mEditStatus;
		}

		public void setEditStatus(boolean status) {
			mEditStatus = status;
		}

		public void updateList(List<MsgListItem> l) {
			this.mlist = l;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object getItem(int position) {
			return mlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so they change whenever the list is re-sorted.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			ViewHolder holder = null;

			// 通过ViewHolder将控件缓存在convertView中
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.msg_item, null);

				holder = new ViewHolder();
				holder.cb_select = (RoundCheckBox) convertView.findViewById(R.id.cb_msg_select);
				holder.head = (RoundImageView) convertView.findViewById(R.id.iv_msg_head);
				holder.number = (TextView) convertView.findViewById(R.id.tv_msg_number);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_NewMessageIcon2);
				holder.time = (TextView) convertView.findViewById(R.id.tv_msg_time);
				holder.msg = (TextView) convertView.findViewById(R.id.tv_msg_details);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// contact is null for peers missing from the contact database; avatar and name fall
			// back below.
			Contact contact = mlist.get(position).getContact();

			
			if (mEditStatus) {
				holder.cb_select.setVisibility(View.VISIBLE);
				holder.head.setVisibility(View.GONE);
				// The listener is replaced on every bind, before setChecked, so a recycled row
				// updates the entry for its current position. The callback fired by setChecked
				// then only confirms what mMap already holds.
				holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 如果是isChecked为true，并且map中不含选中的项，把对应位置改为true（此时表明的是选中那一项）
						// 当检查到isChecked是false时，移除map中指定position项
						if ((isChecked) && (!mMap.containsKey(position))) {
							mMap.put(position, true);
						} else if ((!isChecked) && (mMap.containsKey(position))) {
							mMap.remove(position);
						}
						
					}
				});
				
				holder.cb_select.setChecked(mMap.containsKey(position)); // 把holder中的控件状态与数据绑定

			} else {
				holder.cb_select.setVisibility(View.GONE);
				holder.head.setVisibility(View.VISIBLE);

				Bitmap bmp;
				
				// Uses the cached photo for the contact id, or the default photo when there is no
				// contact or no stored bytes.
				if (contact == null) {
					bmp = CacheUtils.getDefaultPhoto();
				} else {
					byte[] bytes = CacheUtils.getPhotoByContactId(contact.getId());
					
					if (bytes == null) {
						bmp = CacheUtils.getDefaultPhoto();
					} else {
						bmp = CacheUtils.imageBytesToBitmap(bytes);
					}
				}
				holder.head.setImageBitmap(bmp);
			}
			
			
			// Without a contact the peer's raw address is shown; with one, the display name, or
			// the number when the name is empty.
			if (contact == null) {
				ChatMessage cm = mlist.get(position).getChatMsg();
				
				String name;
				if (cm.getFrom().equals(local)) {
					name = cm.getTo();
				} else {
					name = cm.getFrom();
				}
				
				holder.number.setText(name);
			} else {
				String name = contact.getDisplayName();
				if (!StringUtils.isTextEmpty(name)) {
					holder.number.setText(name);
				} else {
					holder.number.setText(contact.getNumber());
				}
			}

			// INVISIBLE rather than GONE keeps the row's layout the same for read and unread rows.
			holder.icon.setVisibility(mlist.get(position).getChatMsg().getIsRead() ? View.INVISIBLE
							: View.VISIBLE);
			holder.time.setText(TimeUtils.getTimeFormat(mlist.get(position)
					.getChatMsg().getTimestamp(), TimeUtils.FormatFlag.MSG_LIST));
			// An empty message body is shown as a fixed placeholder label; all text passes through
			// FaceConversionUtil to render emoji.
			holder.msg.setText(FaceConversionUtil.getInstance()
					.getExpressionString(
							LanremexActivity.getInstance(),
							StringUtils.isTextEmpty(mlist.get(position)
									.getChatMsg().getMessage()) ? "[阅后即焚消息]"
									: mlist.get(position).getChatMsg()
											.getMessage(), true));

			return convertView;
		}
	}
	
	/**
	 * Per-row view references stored as the row's tag; onItemClick reads cb_select from it.
	 */
	public final class ViewHolder {
		public RoundCheckBox cb_select;
		public ImageView icon;
		public RoundImageView head;
		public TextView number;
		public TextView time;
		public TextView msg;
	}

}
