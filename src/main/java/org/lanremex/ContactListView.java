/*
 * A contact ListView that acts as its own tap and long-press listener once setDatas supplies the
 * hosting activity and a ContactsListAdapter. What a tap does depends on itemClickType: open the
 * contact, add it to favorites, make it the chat recipient, or toggle its checkbox in choice mode.
 * A long press offers view, edit or delete, with delete confirmed in a second dialog. setDatas
 * must be called before updateDatas, setChoiceMode, getCheckedIds or any click, because those use
 * the adapter and activity fields it sets.
 */
package org.lanremex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class ContactListView extends ListView implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Click types are plain ints compared in onItemClick. setItemClickType accepts any value, and
	 * anything other than 1, 2 or 3 falls through to the show branch.
	 */
	private static int TYPE_SHOW = 0;
	private static int TYPE_ADD_TO_FAVORITE = 1;
	private static int TYPE_ADD_TO_MESSAGE_RECEIVER = 2;
	private static int TYPE_SELECT_CONTACT = 3;

	private Activity activity;
	private ContactsListAdapter adapter;
	private int itemClickType = TYPE_SHOW;

	public ContactListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The other two constructors chain into this one, so every construction path gets the
		// divider.
		setDivider(getResources().getDrawable(R.drawable.gh_divider_vertical));
	}

	public ContactListView(Context context) {
		this(context, null);
	}

	public ContactListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	/**
	 * Stores both references, then init attaches the adapter and registers this view as the click
	 * and long-click listener.
	 */
	public void setDatas(Activity activity, ContactsListAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
		init();
	}

	public void init() {
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	}

	public void updateDatas(List<Contact> contacts) {
		adapter.updateListView(contacts);
	}

	/**
	 * Entering choice mode makes the adapter show checkboxes and clear prior checked ids, and
	 * switches taps to toggling. Leaving it always resets the type to TYPE_SHOW, whatever type was
	 * set before.
	 */
	public void setChoiceMode(boolean isChoiceMode) {
		adapter.showCheckBox(isChoiceMode);
		itemClickType = isChoiceMode ? TYPE_SELECT_CONTACT : TYPE_SHOW;
	}

	/**
	 * Returns the adapter's live list, which is still null if choice mode was never turned on.
	 */
	public List<Integer> getCheckedIds() {
		return adapter.getCheckedIds();
	}

	public void setItemClickType(int type) {
		itemClickType = type;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		final Contact contact = (Contact) adapter.getItemAtPosition(position);

		// A contact already in favorites only gets a toast. Otherwise it is stored, the data and
		// UI are refreshed, and the picking activity closes.
		if (itemClickType == TYPE_ADD_TO_FAVORITE) {
			boolean isContactAllreadyInFavorite = LanremexFavoriteContactsFragment
					.getInstance().isContactAllreadyInFavorite(contact);
			if (isContactAllreadyInFavorite) {
				ToastUtil.showShort("此联系人已在收藏列表中，无需再次收藏！");
			} else {
				ContactDataBase.getInstance()
						.addFavoriteContact(contact.getId());
				LanremexService.instance().updateDatasAndRefreshUI();
				activity.finish();
			}
		} else if (itemClickType == TYPE_ADD_TO_MESSAGE_RECEIVER) {
			// Picking the user's own number is refused. Otherwise the contact becomes the chat
			// activity's recipient, and the picker closes unless the picker is the chat activity
			// itself.
			if (contact.getNumber().equals(PreferencesUtil.getUsername())) {
				ToastUtil.showShort(R.string.contact_can_not_be_yourself);
			} else {
				LanremexChatActivity instance = LanremexChatActivity
						.getInstance();
				instance.setContact(contact);
				instance.updateUI();
				if (!activity.getClass().equals(LanremexChatActivity.class))
					activity.finish();
			}
		} else if (itemClickType == TYPE_SELECT_CONTACT) {
			// Toggling fires the adapter's OnCheckedChangeListener for this row, which adds or
			// removes the contact id in the checked list.
			ContactsListAdapter.ViewHolder holder = (ContactsListAdapter.ViewHolder) view.getTag();
			holder.checkBox.toggle();
		} else {
			Intent intent = new Intent(activity, LanremexContactViewer.class);
			intent.putExtra("contact", contact);
			activity.startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,
			int position, long id) {
		final Contact contact = (Contact) adapter.getItemAtPosition(position);
		final String displayName = contact.getDisplayName();
		AlertDialog dlg = new AlertDialog.Builder(activity,
				R.style.DialogTheme).setTitle(displayName)
				.setItems(
						new String[] { activity.getString(R.string.show),
								activity.getString(R.string.edit),
								activity.getString(R.string.deleteContact) },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which follows the order of the items array: 0 show, 1 edit, 2
								// delete.
								switch (which) {
								case 0:
									Intent intent = new Intent(activity,
											LanremexContactViewer.class);
									intent.putExtra("contact", contact);
									activity.startActivity(intent);
									break;
								case 1:
									Intent intent2 = new Intent(activity,
											LanremexContactEditor.class);
									intent2.putExtra("type", 1);
									intent2.putExtra("contact", contact);
									activity.startActivity(intent2);
									break;
								case 2:
									// Deletion waits for a second dialog whose title quotes the
									// display name.
									AlertDialog dlg = new AlertDialog.Builder(
											activity, R.style.DialogTheme)
											.setTitle(
													activity.getString(R.string.delete)
															+ "\"" + displayName
															+ "\"?")
											.setPositiveButton(
													R.string.ok,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Removes the contact row, its stored photo and its
															// cached photo, then refreshes so the list no longer
															// shows it.
															int id = contact
																	.getId();
															ContactDataBase
																	.getInstance()
																	.deleteContact(
																			id);
															ContactDataBase
																	.getInstance()
																	.deletePhoto(
																			id);
															CacheUtils
																	.deleteContactPhoto(id);
															LanremexService
																	.instance()
																	.updateDatasAndRefreshUI();
														}
													})
											.setNegativeButton(
													R.string.cancel,
													new DialogInterface.OnClickListener() {

														// Cancel only dismisses the dialog; nothing is
														// deleted.
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).create();
									dlg.show();
									break;
								default:
									break;
								}
							}
						}).create();
		dlg.show();
		// true: the long click is consumed, so lifting the finger does not also open the contact.
		return true;
	}

}
