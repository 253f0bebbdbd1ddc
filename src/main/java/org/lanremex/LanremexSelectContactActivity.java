/*
 * Runs a contact-picking screen that switches between a full contact list and a search mode.
 * initUI looks up both fragments from the layout, passes the intent's "type" extra to each, hands
 * the filter edit to the search fragment, and starts in list mode. showSearchFragment is the
 * single switch between modes: it swaps the button bar and search bar, clears the filter, toggles
 * the keyboard, shows or hides the search fragment and records isInSearch. onBackPressed reads
 * that flag, so Back leaves search mode before it leaves the screen.
 */
package org.lanremex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LanremexSelectContactActivity extends GActivity implements OnClickListener{

            
	private Button btn_search;
	private TextView tv_cancel;
	private TextView tv_search_cancel;
	
	private LinearLayout layout_search_edit;
	private LinearLayout layout_control_btns;
	
	/**
	 * Mode flag, written only at the end of showSearchFragment and read by onBackPressed.
	 */
	private boolean isInSearch=false;
	
	private MyClearEditText filter_edit;
	
	private LanremexAllContactsFragment all_contacts_fragment;
	private LanremexSearchContactsFragment search_contacts_fragment;
	private FragmentManager fm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_select_contact);
		
		initUI();		
	}
	
	
	private void initUI(){
		fm=getSupportFragmentManager();
			
		layout_control_btns= (LinearLayout) findViewById(R.id.layout_search_contacts_btns);
		layout_search_edit= (LinearLayout) findViewById(R.id.layout_search_edit);
		
		filter_edit=(MyClearEditText) layout_search_edit.findViewById(R.id.search_filter_edit);
		tv_search_cancel=(TextView) layout_search_edit.findViewById(R.id.btn_search_cancel);
		tv_search_cancel.setOnClickListener(this);
		
		
		all_contacts_fragment=(LanremexAllContactsFragment) fm.findFragmentById(R.id.fragment_allContacts);
		search_contacts_fragment= (LanremexSearchContactsFragment) fm.findFragmentById(R.id.fragment_searchContacts);
		
		// Defaults to 0 when the intent carries no "type" extra. The same value goes to both
		// fragments, so item clicks behave alike in either mode.
		int type= getIntent().getIntExtra("type", 0);
		
		// Both fragments must be declared in this layout under those ids; otherwise
		// findFragmentById returns null and these calls throw.
		all_contacts_fragment.setItemClickType(type);
		search_contacts_fragment.setItemClickType(type);
		
		search_contacts_fragment.setFilterEdit(filter_edit);
		
		// Starts in list mode: button bar visible, search bar and search fragment hidden, keyboard
		// hidden.
		showSearchFragment(false);
			
		tv_cancel=(TextView) findViewById(R.id.btn_select_contact_cancel);
		btn_search= (Button) findViewById(R.id.btn_select_contact_search);
			
		tv_cancel.setOnClickListener(this);
		btn_search.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_select_contact_cancel:
			cancel();
			break;
		case R.id.btn_select_contact_search:
			search();
			break;
			
		case R.id.btn_search_cancel:
			showSearchFragment(false);
			break;
		}
		
	}
	
	private void showSearchFragment(boolean isShowSearch){
		
		// The two bars are mutually exclusive; for example, true gives buttons GONE and search bar
		// VISIBLE.
		layout_control_btns.setVisibility(isShowSearch?View.GONE:View.VISIBLE);		
		layout_search_edit.setVisibility(isShowSearch?View.VISIBLE:View.GONE);
		filter_edit.setText("");
		// Focus is taken first because showInputMethod acts on getCurrentFocus(). With no focused
		// view, the keyboard is neither shown nor hidden.
		filter_edit.requestFocus();
		showInputMethod(isShowSearch);
		
		FragmentTransaction transaction=fm.beginTransaction();
		if(isShowSearch){
			// commitAllowingStateLoss does not throw if the activity state is already saved, but
			// the change can then be lost on restore.
			transaction.show(search_contacts_fragment).commitAllowingStateLoss();
			
			// Attached on every entry into search mode. It needs the fragment's view to exist, so
			// this must run after the layout has created it.
			search_contacts_fragment.getView().setOnTouchListener(touchListener);
			
		}else{
			
			transaction.hide(search_contacts_fragment).commitAllowingStateLoss();
		}
		isInSearch=isShowSearch;
	}
	
	// Touching the search results closes the search mode
	private OnTouchListener touchListener=new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			System.out.println("onTouch");
			showSearchFragment(false);
			// Returning true consumes the touch so it is not handled further.
			return true;
		}
	};
	
	
	public void showInputMethod(boolean isShow) {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		if (imm != null&& view != null) {
			
			if(!isShow){
				// Hiding needs only the window token, while showSoftInput needs the focused view
				// itself.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}else{
				imm.showSoftInput(view, 0);
			}
		}
	}

	private void cancel(){
		
		finish();

	}
	
	private void search(){
		
		
		showSearchFragment(true);
	}
	
	
	@Override
	public void onBackPressed() {
		
		// Back closes search mode first; only from list mode does it reach the default behaviour
		// and finish.
		if(isInSearch){
			showSearchFragment(false);
		}else{
		super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onStart() {
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}
}
