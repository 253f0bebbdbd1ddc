/*
 * Loads every sorted contact from LanremexService once on creation, binds them to a
 * ContactListView through a ContactsListAdapter, and narrows what is shown as the user types into
 * an EditText handed in through setFilterEdit. Each text change trims and lowercases the input and
 * passes it to filterData, which shows the list, a no-results label or neither, and sets the half
 * transparent overlay from a flag that setFlag or onAttach controls. invalidate reloads and
 * rebinds the data; notifyDataSetChanged refreshes the adapter and reapplies the current filter.
 * Filtering and setItemClickType use views found in onCreateView, so they need that method to have
 * run first.
 */
package org.lanremex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LanremexSearchContactsFragment extends Fragment implements View.OnClickListener{
	private Activity parentActivity;
	private View half_transparent_view;
	
	private ContactListView contactsList;
	private ContactsListAdapter contactsAdapter;
	private TextView noResults;
	private EditText et_filter;
	private int flag_show_half_transparent_view = 0;// 0 shows the half transparent overlay, any other value hides it
	
private List<Contact> sortedContacts;

/**
 * Forwards to the list view, which exists only after onCreateView.
 */
public void setItemClickType( int type ) {
	contactsList.setItemClickType(type);
}

public void setFlag( int flag ){
	flag_show_half_transparent_view = flag;
}


/**
 * The caller owns the field; notifyDataSetChanged reads its text, so it must be set before that
 * call.
 */
public void setFilterEdit( EditText editText ){
	et_filter = editText;
	et_filter.addTextChangedListener(editTextListener);
}
	
	private TextWatcher editTextListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Input such as "  Ann " filters on "ann".
			filterData(s.toString().trim().toLowerCase());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.parentActivity = activity;
		// Only an exact LanremexChatActivity hides the overlay; subclasses fall through to the
		// default 0.
		if ( activity.getClass().equals(LanremexChatActivity.class) ) {
			flag_show_half_transparent_view =1;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadDatas();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate( R.layout.lanremex_search_contacts, container, false );
		
		noResults = (TextView)v.findViewById(R.id.tv_search_contacts_noResults);

		half_transparent_view = v.findViewById(R.id.half_transparent_view);
		if ( flag_show_half_transparent_view == 0 ){
			half_transparent_view.setVisibility(View.VISIBLE);
		}else{
			half_transparent_view.setVisibility(View.GONE);
		}

		contactsList = (ContactListView)v.findViewById(R.id.lv_search_contactsList);

		setDatasToView();

		return v;
	}




private void loadDatas() {
	sortedContacts = LanremexService.instance().getAllSortedContacts();
}

private void setDatasToView() {
	// The adapter wraps the full sorted list; filtering later swaps the shown rows through
	// updateDatas instead of building a new adapter.
	contactsAdapter = new ContactsListAdapter(getActivity(), sortedContacts, false, false);
	contactsList.setDatas(getActivity(), contactsAdapter);
}

public void invalidate(){
	loadDatas();
	setDatasToView();
}
	

public void notifyDataSetChanged(){
	if ( contactsAdapter != null ) {
		contactsAdapter.notifyDataSetChanged();
	}

	// Reapplies a non-blank filter so refreshed data still shows only matching rows.
	String filter_content = et_filter.getText().toString().trim().toLowerCase();
	if ( filter_content != null && !filter_content.isEmpty() ) {

		filterData(filter_content);
	}
}

private void filterData( String s ){

	// A blank filter hides both the list and the no-results label.
	if( s == null || s.isEmpty() ){
		noResults.setVisibility(View.GONE);
		contactsList.setVisibility(View.GONE);
	}else{
		if ( flag_show_half_transparent_view == 0 ){
			half_transparent_view.setVisibility(View.VISIBLE);
		}else{
			half_transparent_view.setVisibility(View.GONE);
		}
		List<Contact> filteredContacts = getFilteredContacts(s);
		if ( filteredContacts == null || filteredContacts.isEmpty()) {
			noResults.setVisibility(View.VISIBLE);
			contactsList.setVisibility(View.GONE);
			if( s.equals("") )
				noResults.setVisibility(View.GONE);
		} else {
			contactsList.updateDatas(filteredContacts);
				noResults.setVisibility(View.GONE);
				contactsList.setVisibility(View.VISIBLE);
		}
	}

}

/**
 * Returns null when no contacts are loaded, the shared sorted list itself when the filter is
 * empty, and otherwise a new list of contacts that isNormalSearchMatched accepts, kept in sorted
 * order.
 */
private List<Contact> getFilteredContacts( String filter ){
	List<Contact> filteredContacts = null;

	if ( sortedContacts != null && !sortedContacts.isEmpty() ) {
		if ( filter != null && !filter.isEmpty() ) {
			filteredContacts = new ArrayList<Contact>();

			for ( Contact contact : sortedContacts ) {
				if ( contact.isNormalSearchMatched(filter) )
					filteredContacts.add(contact);
			}
		} else{
			filteredContacts = sortedContacts;
		}
	}

	return filteredContacts;
}

public void onClick(View v) {
	// Only the cancel button is handled; the cast requires the attached activity to be a
	// LanremexActivity.
	if ( v.getId() == R.id.btn_search_cancel ) {
		((LanremexActivity)parentActivity).hideSearchFragment();
	}
}

public void onDetach() {
	super.onDetach();
	// Drops the reference so the fragment does not keep the activity after detaching.
	this.parentActivity = null;
}
}
