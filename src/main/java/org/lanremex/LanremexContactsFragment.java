/*
 * Hosts the contacts page: an all-contacts tab, a favorites tab and a search overlay, which are
 * three child fragments switched by hide/show transactions. The toolbar buttons go through
 * onClick, which handles tab changes, search, edit mode, adding and deleting. Edit mode swaps the
 * edit, search and add buttons for cancel and delete, and is passed on only to the all-contacts
 * child. Search mode swaps the toolbar for a filter field, shows the keyboard and locks the host
 * activity's pager. Other code reaches this fragment through the static instance to refresh the
 * child lists.
 */
package org.lanremex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class LanremexContactsFragment extends Fragment implements View.OnClickListener {
	private ImageView btn_search,btn_add,btn_edit_delete;
	private TextView btn_edit, btn_edit_cancel;
	private Button btn_favoriteContacts,btn_allContacts;
	
	private RelativeLayout layout_contacts_control_btns;
	private LinearLayout layout_search_edit;
	private TextView tv_search_cancel;
	private MyClearEditText filter_edit;
	
	private LanremexFavoriteContactsFragment favoriteContactsFragment;
	private LanremexAllContactsFragment allContactsFragment;
	private LanremexSearchContactsFragment searchContactsFragment;
	private FragmentManager fm;
	
	/**
	 * The tab button chosen before, used to clear its selection and to notice when the
	 * all-contacts tab is left.
	 */
	private Button lastPressedBtn;
	
	private static LanremexContactsFragment instance;
	
	/**
	 * The all-contacts tab is shown first.
	 */
	private int currentItem = ITEM_ALL;
	private static final int ITEM_ALL = 1, ITEM_FAVORITE = 2;
	
	/**
	 * Controls which buttons initBtns shows and whether add opens the favorite picker or the
	 * contact editor.
	 */
	private boolean isInFavorite = false;
	private boolean isInEditMode = false;
	
	public static LanremexContactsFragment getInstance(){
		return instance;
	}
	
	public static boolean isInstanced(){
		return instance != null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lanremex_contacts, container, false);
		
		layout_contacts_control_btns = (RelativeLayout)view.findViewById(R.id.layout_contacts_control_btns);
		layout_search_edit = (LinearLayout)view.findViewById(R.id.layout_search_edit);
		filter_edit = (MyClearEditText)layout_search_edit.findViewById(R.id.search_filter_edit);
		tv_search_cancel = (TextView)layout_search_edit.findViewById(R.id.btn_search_cancel);
		tv_search_cancel.setOnClickListener(this);
		
		btn_favoriteContacts = (Button)view.findViewById(R.id.btn_contacts_favorite);
		btn_allContacts = (Button)view.findViewById(R.id.btn_contacts_all);
		btn_search = (ImageView)view.findViewById(R.id.btn_contacts_search);
		btn_edit = (TextView)view.findViewById(R.id.btn_contacts_edit);
		btn_edit_cancel = (TextView)view.findViewById(R.id.btn_contacts_edit_cancel);
		btn_add = (ImageView)view.findViewById(R.id.btn_contacts_add);
		btn_edit_delete = (ImageView)view.findViewById(R.id.btn_contacts_edit_delete);
		
		btn_favoriteContacts.setOnClickListener(this);
		btn_allContacts.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_edit_cancel.setOnClickListener(this);
		btn_add.setOnClickListener(this);
		btn_edit_delete.setOnClickListener(this);
		
		fm = getFragmentManager();
		allContactsFragment = (LanremexAllContactsFragment)fm
								.findFragmentById(R.id.fragment_contacts_all);
		favoriteContactsFragment = (LanremexFavoriteContactsFragment)fm
									.findFragmentById(R.id.fragment_contacts_favorite);
		searchContactsFragment = (LanremexSearchContactsFragment)fm
									.findFragmentById(R.id.fragment_contacts_searching);
		
		// The search child filters on the text field in this fragment's toolbar, so it gets that
		// field before any switch.
		searchContactsFragment.setFilterEdit(filter_edit);		
		// The first switch hides all three children and shows the all-contacts tab.
		switchToFragment(currentItem);
		
		// Set only after the children are found, so getInstance returns null until the first
		// onCreateView has finished.
		instance = this;
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_contacts_favorite:
			switchToFragment(ITEM_FAVORITE);
			break;
		case R.id.btn_contacts_all:
			switchToFragment(ITEM_ALL);
			break;
		case R.id.btn_contacts_search:
			switchToSearchFragment();
			break;
		case R.id.btn_contacts_edit:
		// Edit and cancel share one handler because setIsInEditMode flips the current mode.
		case R.id.btn_contacts_edit_cancel:
			setIsInEditMode();
			break;
		case R.id.btn_contacts_add:
			add();
			break;
		case R.id.btn_contacts_edit_delete:
			deleteSelectedContacts();
			break;
		case R.id.btn_search_cancel:
			hideSearchFragment();
			break;
		}
	}
	
	private void setIsInEditMode(){
		isInEditMode = !isInEditMode;
		btn_edit.setVisibility(isInEditMode ? View.GONE : View.VISIBLE);
		btn_search.setVisibility(isInEditMode ? View.GONE : View.VISIBLE);
		btn_add.setVisibility(isInEditMode ? View.GONE : View.VISIBLE);
		
		btn_edit_cancel.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
		btn_edit_delete.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
		
		// Only the all-contacts list gets the edit flag; the favorites list has no selection mode
		// here.
		allContactsFragment.setEditMode(isInEditMode);
	}
	
	/**
	 * On the favorites tab, search and edit are always hidden. On the all-contacts tab, they are
	 * hidden only when the service reports that no contacts exist.
	 */
	private void initBtns(){
		if(isInFavorite){
			btn_search.setVisibility(View.GONE);
			btn_edit.setVisibility(View.GONE);
		}else{
			boolean isAllContactsEmpty = LanremexService.instance().isAllContactsEmpty();
			btn_search.setVisibility(isAllContactsEmpty ? View.GONE : View.VISIBLE);
			btn_edit.setVisibility(isAllContactsEmpty ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Only the two tab constants are handled. All three children are hidden before the chosen one
	 * is shown, so switching tabs also closes a search result list that was showing.
	 */
	private void switchToFragment(int item){
		Fragment fragment = null;
		Button currentBtn = null;
		
		switch(item){
			case ITEM_ALL: 
				fragment = allContactsFragment;
				currentBtn = btn_allContacts;
				isInFavorite = false;
				break;
				
			case ITEM_FAVORITE: 
				fragment = favoriteContactsFragment;
				currentBtn = btn_favoriteContacts;
				isInFavorite = true;
				break;
		};
		
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.hide(allContactsFragment).hide(favoriteContactsFragment)
					.hide(searchContactsFragment);
		transaction.show(fragment);
		transaction.commitAllowingStateLoss();
		
		if(lastPressedBtn != null)
			lastPressedBtn.setSelected(false);
		currentBtn.setSelected(true);
		
		// Leaving the all-contacts tab while editing ends edit mode. Example: with edit on, all to
		// favorites gives last = all and current = favorites, so edit mode is toggled off. Going
		// from favorites to all does not trigger this.
		if(lastPressedBtn != currentBtn && lastPressedBtn == btn_allContacts
				&& isInEditMode)
			setIsInEditMode();
		
		lastPressedBtn = currentBtn;
		// Runs last because it depends on isInFavorite, which was just set above.
		initBtns();
	}
	
	private void switchToSearchFragment(){
		showSearchFragment(true);
	}
	
	/**
	 * Fitted to the search child's root view. Any touch that reaches it closes search, and
	 * returning true consumes the event.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event){
			hideSearchFragment();
			return true;
		}
	};
	
	public void hideSearchFragment(){
		showSearchFragment(false);
	}
	
	private void showSearchFragment(boolean isShow){
		// Example: isShow true gives toolbar GONE and filter VISIBLE; false gives the reverse.
		int showBtns = isShow ? View.GONE : View.VISIBLE;
		int showSearch = isShow ? View.VISIBLE : View.GONE;
		
		layout_search_edit.setVisibility(showSearch);
		layout_contacts_control_btns.setVisibility(showBtns);
		
		FragmentTransaction transaction = fm.beginTransaction();
		if(isShow){
			filter_edit.requestFocus();
			transaction.show(searchContactsFragment);
			searchContactsFragment.getView().setOnTouchListener(touchListener);
		}else{
			// Focusing the field even while hiding gives showInputMethod a focused view whose
			// window token can close the keyboard. Clearing the text makes the next search start
			// empty.
			filter_edit.requestFocus();
			filter_edit.setText("");
			transaction.hide(searchContactsFragment);
		}
		transaction.commitAllowingStateLoss();
		
		showInputMethod(isShow);
		// The pager is locked during search so swipes cannot move away from the page while the
		// overlay is open.
		LanremexActivity.getInstance().enableOrDisableViewPager(!isShow);
		LanremexActivity.getInstance().setIsInSearchFragment(isShow);
	}
	
	public void showInputMethod(boolean isShow){
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		
		// If nothing has focus, the keyboard is left as it is.
		if(inputMethodManager!= null && view != null){
			if(isShow)
				inputMethodManager.showSoftInput(view, 0);
			else
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	private void add(){
		if(isInFavorite)
			startSelectContactActivity();
		else addNewContact();
	}
	
	private void startSelectContactActivity(){
		// The empty check runs only once the service is ready; before that, the picker opens
		// without the warning.
		if(LanremexService.isReady() && LanremexService.instance().isAllContactsEmpty())
			ToastUtil.showShort("联系人为空，请先添加联系人，再添加收藏！");
		else{
			Intent intent = new Intent(getActivity(), LanremexSelectContactActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
		}
	}
	
	private void addNewContact(){
		Intent intent = new Intent(getActivity(), LanremexContactEditor.class);
		intent.putExtra("type", 0);
		startActivity(intent);
	}
	
	private void deleteSelectedContacts(){
		// The checked ids go to the database as one comma-joined string and to the cache as a
		// list, so all three stores drop the same contacts.
		List<Integer> ids = allContactsFragment.getCheckedIds();
		if(ids == null || ids.isEmpty()){
			ToastUtil.showShort("请选择联系人");
			return;
		}
		
		String idsString = StringUtils.getStringSplitByCommaSymbol(ids);
		ContactDataBase.getInstance().deleteContacts(idsString);
		ContactDataBase.getInstance().deletePhotos(idsString);
		CacheUtils.deleteContactPhotos(ids);
		
		LanremexService.instance().updateDatasAndRefreshUI();
		
		// Edit mode is left after a delete, and initBtns then hides search and edit if the list is
		// now empty.
		if(isInEditMode)
			setIsInEditMode();
		
		initBtns();
	}
	
	/**
	 * Calls invalidate on each child, which differs from updateListViews. A child that was not
	 * found is skipped.
	 */
	public void resetListViews(){
		if(favoriteContactsFragment != null)
			favoriteContactsFragment.invalidate();
		
		if(allContactsFragment != null)
			allContactsFragment.invalidate();
		
		if(searchContactsFragment != null)
			searchContactsFragment.invalidate();
	}
	
	public void updateListViews(){
		if(allContactsFragment != null){
			allContactsFragment.notifyDataSetChanged();
			
			// The number of contacts may have changed, so the search and edit buttons are checked
			// again.
			initBtns();
		}
		
		if(favoriteContactsFragment != null)
			favoriteContactsFragment.notifyDataSetChanged();
				
		if(searchContactsFragment != null)
			searchContactsFragment.notifyDataSetChanged();		
	}
	
	/**
	 * Refreshes only the all-contacts and favorites lists; search results are not updated here.
	 */
	public void notifyFriendStatusChanged(){
		if(allContactsFragment != null)
			allContactsFragment.notifyDataSetChanged();
		
		if(favoriteContactsFragment != null)
			favoriteContactsFragment.notifyDataSetChanged();
	}
}
