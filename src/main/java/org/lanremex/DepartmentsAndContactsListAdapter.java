/*
 * Feeds one list view with departments followed by contacts. Positions below the department count
 * map to departments, and the rest map to contacts shifted by that count. Each group has its own
 * view type, so rows are recycled separately. updateListView replaces the data, sorts the contacts
 * with PositionLevelComp and recounts both groups before notifying observers.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class DepartmentsAndContactsListAdapter extends BaseAdapter {

	private LayoutInflater m_inflater;
	private Bitmap bitmapUnknown;
	private List<Department> departments;
	private List<Contact> contacts;
	private int departmentsSize = 0;
	private int contactsSize = 0;

	private static final int VIEWTYPE_COUNT = 2;
	private static final int VIEWTYPE_DEPARTMENT = 0;
	private static final int VIEWTYPE_CONTACT = 1;

	public DepartmentsAndContactsListAdapter(Context context,
			List<Department> departments, List<Contact> contacts) {
		m_inflater = LayoutInflater.from(context);
		bitmapUnknown = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.gh_contact_photo_man_default);
		// Follows the same path as updateListView but does not notify observers.
		updateDatas(departments, contacts);
	}

	public void updateListView(List<Department> departments,
			List<Contact> contacts) {
		updateDatas(departments, contacts);
		notifyDataSetChanged();
	}

	private void updateDatas(List<Department> departments,
			List<Contact> contacts) {
		this.departments = departments;
		this.contacts = contacts;

		sortContactsByPosition();
		countSize();
	}

	private void sortContactsByPosition() {
		if (null != contacts) {
			// Sorts the caller's list in place, so the list that was passed in is reordered too.
			Collections.sort(contacts,
					new PositionLevelComp());
		}
	}

	/**
	 * The cached counts keep getCount and getItemViewType from calling size on a null list.
	 */
	private void countSize() {
		if (null != departments) {
			departmentsSize = departments.size();
		}

		if (null != contacts) {
			contactsSize = contacts.size();
		}
	}

	@Override
	public int getCount() {
		return departmentsSize + contactsSize;
	}

	@Override
	public Object getItem(int position) {
		// Example: with 3 departments and 5 contacts, getCount is 8 and position 4 returns
		// contacts.get(1).
		return position < departmentsSize ? departments.get(position)
				: contacts.get(position - departmentsSize);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position < departmentsSize ? VIEWTYPE_DEPARTMENT
				: VIEWTYPE_CONTACT;
	}

	@Override
	public int getViewTypeCount() {
		return VIEWTYPE_COUNT;
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int sectionIndex) {
		// Returns an index into contacts alone, not counting the departments ahead of them, or -1
		// when no sort letter starts with that character; every sort letter must be non-empty.
		for (int i = 0; i < contactsSize; i++) {
			String sortStr = contacts.get(i).getSortLetter();
			char firstChar = sortStr.charAt(0);
			if (firstChar == sectionIndex) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
		// The position is checked against contacts only, so it is also a contacts index. The
		// method returns the first character of the sort letter as its int value, or -1.
		if (position < contacts.size()) {
			String sortStr = contacts.get(position).getSortLetter();
			return sortStr.charAt(0);
		} else {
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	static class ContactViewHolder {
		ImageView icon;
		TextView departmentname;
		TextView name;
		TextView positionname;
		View graydeepline;
	}

	static class DepartmentViewHolder {
		TextView name;
	}
}
