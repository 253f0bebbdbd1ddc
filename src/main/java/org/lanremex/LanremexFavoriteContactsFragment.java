/*
 * Favourites are bound to a ContactListView in onCreateView, which also publishes the fragment
 * through getInstance. invalidate repeats the load and binds a new adapter, while edit mode and
 * the checked ids are handled by the list view itself. The count and membership checks read the
 * cached list, so they reflect the last load rather than the service.
 */
package org.lanremex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Lists favourites loaded from LanremexService in onCreate.
 */
public class LanremexFavoriteContactsFragment extends Fragment {
	private List<Contact> favoriteContacts;
	private ContactListView contactsList;
	private ContactsListAdapter contactsAdapter;
	/**
	 * Assigned only in onCreateView, so getInstance gives null before any view exists.
	 */
	private static LanremexFavoriteContactsFragment instance;
	
	public static LanremexFavoriteContactsFragment getInstance() {
		return instance;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadDatas();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lanremex_favorite_contacts, container, false);
		contactsList = (ContactListView) view.findViewById(R.id.lv_favorite_contactsList);
		setDatasToView();
		instance = this;
		return view;		
	}
	
	private void loadDatas() {
		favoriteContacts = LanremexService.instance().getAllFavoriteContacts();
	}
	
	public List<Contact> getAllFavoriteContacts() {
		return favoriteContacts;
	}
	
	public int getFavoriteContactsCount() {
		return favoriteContacts == null ? 0 : favoriteContacts.size();
	}
	
	/**
	 * Matches by contact id, not by object equality; a null or empty cache gives false.
	 */
	public boolean isContactAllreadyInFavorite(Contact contact) {
		boolean result = false;
		     
		if (favoriteContacts == null || favoriteContacts.isEmpty())
			return result;
		int contactId = contact.getId();
		for (Contact favorite : favoriteContacts) {
			if (favorite.getId() == contactId) {
				result = true;
				break;
			}
		}
		return result;
	}
			
	private void setDatasToView() {		
		// A new adapter is made on every call, so invalidate picks up a freshly loaded list
		// instead of the one the old adapter held.
		contactsAdapter = new ContactsListAdapter(getActivity(), favoriteContacts, false, true);
		contactsList.setDatas(getActivity(), contactsAdapter);
	}
	
	public void notifyDataSetChanged(){
		if (contactsAdapter != null) {
			contactsAdapter.notifyDataSetChanged();
		}
	}
	
	public void setEditMode(boolean isEditMode){		
		contactsList.setChoiceMode(isEditMode);
	}
	
	public List<Integer> getCheckedIds() {
		return contactsList.getCheckedIds();
	}
	
	/**
	 * Unlike notifyDataSetChanged, which only redraws the current adapter, this fetches the
	 * favourites again and rebinds them.
	 */
	public void invalidate() {
		loadDatas();
		setDatasToView();
	}
	
}
