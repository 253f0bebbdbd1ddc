/*
 * Shows a letter-sorted contact list with a pinned section header and a letter sidebar for jumping
 * between sections. onCreate pulls the sorted contacts and their letters from LanremexService, and
 * onCreateView binds the views, builds the adapter and wires the sidebar. The scroll listener
 * keeps the header text and the sidebar highlight in step with the first visible row, and pushes
 * the header up as the next section arrives. setItemClickType, setEditMode, getCheckedIds,
 * notifyDataSetChanged and invalidate all touch views, so they need onCreateView to have run
 * first.
 */
package org.lanremex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;

public class LanremexAllContactsFragment extends Fragment {
	
	private ContactListView contactsList;
	private TextView title;
	private MySideBar sidebar;
	private TextView dialog;
	private ContactsListAdapter contactsAdapter;
	
	private List<Contact> sortedContacts;
	private List<String> assortedLetters;
	
	public void setItemClickType(int type) {
		contactsList.setItemClickType(type);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Data is loaded here, before any view exists, so setDatasToView in onCreateView already
		// has the lists to bind.
		loadDatas();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lanremex_all_contacts, container, false);
		contactsList = (ContactListView) view.findViewById(R.id.lv_all_contactsList);
		title = (TextView) view.findViewById(R.id.tv_all_contacts_title);
		sidebar = (MySideBar) view.findViewById(R.id.all_contacts_sidebar);
		dialog = (TextView) view.findViewById(R.id.tv_all_contacts_dialog);
		
		setDatasToView();
		initSideBar();
		
		return view;
	}

	private void loadDatas() {
		sortedContacts = LanremexService.instance().getAllSortedContacts();
		assortedLetters = LanremexService.instance().getSortedLetters();
	}
	
	private void setDatasToView() {
		// A null or empty list hides the list, sidebar and header, but an adapter is still built
		// from whatever list is held.
		if (sortedContacts == null || sortedContacts.isEmpty()) {
			contactsList.setVisibility(View.GONE);
			sidebar.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
			
		} else {
			contactsList.setVisibility(View.VISIBLE);
			sidebar.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
		}
		contactsAdapter = new ContactsListAdapter(getActivity(), sortedContacts, true, false);
		contactsList.setDatas(getActivity(), contactsAdapter);
		contactsList.setOnScrollListener(scrolllistener);
	}
	
	public void notifyDataSetChanged() {
		// Only visibility is recomputed here from the lists already held; nothing is reloaded from
		// the service, which only invalidate does.
		if (sortedContacts == null || sortedContacts.isEmpty()) {
			contactsList.setVisibility(View.GONE);
			sidebar.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
			
		} else {
			contactsList.setVisibility(View.VISIBLE);
			sidebar.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
		}
		if (contactsAdapter != null) {
			contactsAdapter.notifyDataSetChanged();
		}
	}
	
	public void setEditMode(boolean isEditMode) {
		contactsList.setChoiceMode(isEditMode);
	}
	
	public List<Integer> getCheckedIds() {
		return contactsList.getCheckedIds();
	}
	
	/**
	 * Reloads both lists, gives the sidebar the new letters, then rebuilds the adapter and
	 * reattaches the scroll listener.
	 */
	public void invalidate() {
		loadDatas();
		sidebar.setDisplayLetters(assortedLetters);
		setDatasToView();
	}
	
	private AbsListView.OnScrollListener scrolllistener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// A first row whose bottom exceeds its height has its top edge below the list top, so
			// the pinned header is hidden while that gap shows.
			if (firstVisibleItem == 0) {
				View firstItem = view.getChildAt(0);
				if (firstItem != null) {
					int height = firstItem.getHeight();
					int bottom = firstItem.getBottom();
					if (bottom > height) {
						if (title.getVisibility() == View.VISIBLE) {
							title.setVisibility(View.GONE);
						}
					} else {
						if (title.getVisibility() == View.GONE) {
							title.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			// Finds the section of the row after the first visible one and where that section
			// starts; if it starts at firstVisibleItem + 1, the current section ends with the top
			// row.
			int nextsection = contactsAdapter.getSectionForPosition(firstVisibleItem + 1);
			int nextSecPosition = contactsAdapter.getPositionForSection(nextsection);
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) title
					.getLayoutParams();
			// The margin is reset on every scroll event so an earlier push-up does not stay once
			// the header is clear.
			param.topMargin = 0;
			title.setLayoutParams(param);
			String letter = contactsAdapter.getSortLetters(firstVisibleItem);
			title.setText(letter);
			sidebar.setChoosedLetter(letter);

			// When the next section starts right below, push the pinned header up
			if (nextSecPosition == firstVisibleItem + 1) {
				View firstItem = view.getChildAt(0);
				if (firstItem != null) {
					int height = title.getHeight();
					int bottom = firstItem.getBottom();
					// For example, a 40 px header over a first row whose bottom is at 25 gets a
					// top margin of -15, so it slides up as the next section approaches.
					if (bottom < height) {
						float alfaY = bottom - height;
						param.topMargin = (int) alfaY;
						title.setLayoutParams(param);
					} else {
						if (param.topMargin != 0) {
							param.topMargin = 0;
							title.setLayoutParams(param);
						}
					}
				}
			}
		}
	};
	
	public void initSideBar() {
		sidebar.setTextView(dialog);
		sidebar.setDisplayLetters(assortedLetters);
		sidebar.setOnTouchingLetterChangedListener(new MySideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The first character of the touched letter is the section key, and -1 means no
				// row has it, so the list is left where it is.
				int position = contactsAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					contactsList.setSelection(position);
				}
			}
		});
	}
	
}
