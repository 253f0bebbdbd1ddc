/*
 * Supplies contact rows to a list from a List<Contact>, reusing inflated row views through
 * ViewHolder tags. Flags from the constructor and showCheckBox decide whether a row shows a
 * first-letter section header, a checkbox in place of the photo, and call and message buttons. Ids
 * of checked contacts collect in checkedItems through each row's checkbox listener, and
 * getCheckedIds hands out that same list. The SectionIndexer methods use a contact's sort-letter
 * char as its section number and supply no section array.
 */
package org.lanremex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter implements SectionIndexer {

	private LayoutInflater m_inflater;
	private Context context;
	private List<Contact> contacts;
	/**
	 * Created on the first showCheckBox(true) and null until then.
	 */
	private List<Integer> checkedItems;
	boolean haveTitle = false;
	boolean haveCheckBox = false;
	boolean haveCallAndMessageBtn = false;

	public ContactsListAdapter(Context mContext, List<Contact> list) {
		context = mContext;
		m_inflater = LayoutInflater.from(mContext);
		contacts = list;
	}

	public ContactsListAdapter(Context mContext, List<Contact> list,
			boolean haveTitle, boolean haveCallAndMessageBtn) {
		this(mContext, list);
		this.haveTitle = haveTitle;
		this.haveCallAndMessageBtn = haveCallAndMessageBtn;
	}

	public void updateListView(List<Contact> list) {
		contacts = list;
		notifyDataSetChanged();
	}

	/**
	 * Every call empties the checked list, so each entry into choice mode starts with nothing
	 * checked. notifyDataSetChanged redraws rows with the new checkbox visibility.
	 */
	public void showCheckBox(boolean isShow) {
		haveCheckBox = isShow;
		if (haveCheckBox && checkedItems == null) {
			checkedItems = new ArrayList<Integer>();
		}
		if (checkedItems != null && !checkedItems.isEmpty()) {
			checkedItems.clear();
		}
		notifyDataSetChanged();
	}

	public List<Integer> getCheckedIds() {
		return checkedItems;
	}

	public int getCount() {
		return contacts == null ? 0 : contacts.size();
	}

	public Object getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		// The item id is the row position, not the contact's id.
		return position;
	}

	public String getSortLetters(int position) {
		// Returns "" for a null or empty list instead of indexing it.
		return contacts == null || contacts.isEmpty() ? "" : contacts.get(
				position).getSortLetter();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Contact contact = (Contact) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = m_inflater.inflate(R.layout.lanremex_contact_cell,
					parent, false);
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_contact_cell_title);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_contact_cell_choice);
			holder.photo = (ImageView) convertView
					.findViewById(R.id.iv_contact_cell_photo);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_contact_cell_name);
			holder.callAndMessageBtn = (LinearLayout) convertView
					.findViewById(R.id.layout_contact_cell_call_and_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(contact.getDisplayName());
		// The header shows only on the first row of each sort letter. Example: with letters A, A,
		// B, rows 0 and 2 show headers. There is one header per group only if the list is sorted
		// by sort letter.
		if (haveTitle) {
			// 根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);
			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (getPositionForSection(section) != position) {
				holder.title.setVisibility(View.GONE);

			} else {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(contact.getSortLetter());

			}
		}
		if (haveCheckBox) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.photo.setVisibility(View.GONE);
			final Integer id = contact.getId();
			// The listener is replaced before setChecked, so a recycled row reports this contact's
			// id rather than the previous row's. Because setChecked sets the value contains(id)
			// already holds, the add and remove guards make that call a no-op.
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked && !checkedItems.contains(id)) {
								// The guards keep each id in the list at most once. Because id is
								// an Integer object, remove(id) removes by value, not by index.
								checkedItems.add(id);
							} else if (!isChecked && checkedItems.contains(id)) {
								checkedItems.remove(id);
							}
						}
					});
			holder.checkBox.setChecked(checkedItems.contains(id) ? true : false);
		} else {
			holder.checkBox.setVisibility(View.GONE);
			holder.photo.setVisibility(View.VISIBLE);
		}
		// The cached photo is used when one exists, otherwise the default photo. It is set even
		// when the checkbox hides the photo view.
		byte[] image = CacheUtils.getPhotoByContactId(contact.getId());
		Bitmap bitmap;
		if (image != null) {
			bitmap = CacheUtils.imageBytesToBitmap(image);
		} else {
			bitmap = CacheUtils.getDefaultPhoto();
		}
		holder.photo.setImageBitmap(bitmap);
		if (haveCallAndMessageBtn) {
			// The call and message buttons are hidden while checkboxes are shown.
			holder.callAndMessageBtn
					.setVisibility(haveCheckBox ? View.GONE : View.VISIBLE);
			ImageView call = (ImageView) holder.callAndMessageBtn
					.findViewById(R.id.iv_contact_cell_call);
			ImageView message = (ImageView) holder.callAndMessageBtn
					.findViewById(R.id.iv_contact_cell_message);
			final Contact clickedContact = contact;
			final String name = clickedContact.getDisplayName();
			final String number = clickedContact.getNumber();
			// Listeners are reassigned on every getView, so a recycled row calls or messages its
			// current contact.
			call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LanremexCryptoCall.getInstance().makeCall(
							new Lanremex.LanremexAddressType(name, number));
				}
			});
			message.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Messaging one's own number is refused; otherwise the chat opens with this
					// contact as an extra.
					if (number.equals(PreferencesUtil.getUsername())) {
						ToastUtil.showLong(R.string.contact_can_not_be_yourself);
					} else {
						Intent intent = new Intent(context,
								LanremexChatActivity.class);
						intent.putExtra("contact", clickedContact);
						context.startActivity(intent);
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Linear scan that returns the first position whose sort letter's char equals section, or -1
	 * if none does. Example: section 66 ('B') returns the first "B" row.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			char firstChar = contacts.get(i).getSortLetter().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	public int getSectionForPosition(int position) {
		// Returns the sort letter's char value, or -1 for a position past the end.
		return position < contacts.size() ? contacts.get(position)
				.getSortLetter().charAt(0) : -1;
	}

	public Object[] getSections() {
		// No section labels are supplied.
		return null;
	}

	static class ViewHolder {
		TextView title;
		TextView name;
		ImageView photo;
		CheckBox checkBox;
		LinearLayout callAndMessageBtn;
	}
}
