/*
 * Shows the call history as two lists, all calls grouped into runs and missed calls one per entry,
 * plus a T9 search list that takes their place while the number field holds text. Data comes from
 * ContactDataBase and LanremexService into callLogs, uniteLogs, missedCallLogs and allContacts.
 * onCreate loads these before onCreateView builds adapters on them, and reloadData rebuilds them
 * on the handler and pushes the new lists into the adapters. lv_type remembers the chosen tab so
 * that clearing the search returns to it, while inChoiceMode and currentAdapter drive multi-select
 * deletion. Taps dial through LanremexCryptoCall, and long presses open a menu to view, edit, add
 * a contact or delete a group.
 */
package org.lanremex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LanremexHistoryFragment extends Fragment implements AdapterView.OnItemLongClickListener,View.OnClickListener,AdapterView.OnItemClickListener {
	/**
	 * Set in onCreateView and read through isInstanciated and getInstance.
	 */
	private static LanremexHistoryFragment instance ;
	private MyNumPad numPad;
	private EditText et_editText;
	private Button btn_all,btn_missed,btn_call;
	private TextView tv_edit,tv_edit_cancel;
	private ImageView btn_delete,ivDialpad;
	private ListView lv_callLog_all,lv_callLog_missed,lv_contactNumber;
	/**
	 * Raw logs in database order; the source for grouping, for T9 search and for initBtns' empty
	 * check.
	 */
	private List<MyLanremexCallLog> callLogs;
	/**
	 * uniteLogs backs allAdapter, and missedCallLogs backs missedAdapter with one single-log group
	 * per missed call.
	 */
	private List<LanremexUniteCallLog> uniteLogs,missedCallLogs;
	/**
	 * currentAdapter is whichever history adapter the visible tab uses; choice mode and bulk
	 * deletion act only on it.
	 */
	private HistoryListAdapter allAdapter,missedAdapter,currentAdapter;
	private CallLogsAndContactsListAdapter T9Adapter;
	private Button btn_addContact_left,btn_addContact_right;
	
	private LinearLayout layout_editText ;
	
	private RelativeLayout layout_control_btns;
	
	public EditText getSearchEditText(){
		return et_editText;
	}
	
	public static boolean isInstanciated(){
		return instance != null ;
	}
	
	public static LanremexHistoryFragment getInstance(){
		return instance ;
	}
	
	/**
	 * These same list objects are handed to T9Adapter in onCreateView, so
	 * showFilteredCalllogsAndContacts clears and refills them in place rather than replacing them.
	 */
	private List<MyLanremexCallLog> filteredCalllogs = new ArrayList<MyLanremexCallLog>();
	private List<Contact> filteredContacts = new ArrayList<Contact>(),allContacts ;
	
	private static int TYPE_ALL = 0, TYPE_MISSED = 1, TYPE_SEARCH = 2 ;
	
	/**
	 * Only switchToAllOrMissedCallLogs writes this, and every caller passes TYPE_ALL, TYPE_MISSED
	 * or lv_type itself, so it never holds TYPE_SEARCH.
	 */
	private int lv_type = TYPE_ALL ;
	
	private boolean inChoiceMode = false ;
	
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler mHandler = new Handler();
	
	private void loadLanremexLogFromDatabase(){
		callLogs = ContactDataBase.getInstance().getAllCallLog() ;
	}
	
	// Groups consecutive logs of the same unite and collects missed calls separately
	private void uniteCallLogs(){
		// Both lists are recreated before the empty check, so adapters and initBtns get empty
		// lists rather than null when there are no logs.
		uniteLogs = new ArrayList<LanremexUniteCallLog>();
		missedCallLogs = new ArrayList<LanremexUniteCallLog>();
		if(callLogs==null || callLogs.isEmpty())
			return ;
		
		int size = callLogs.size();
		for(int i=0;i<size;i++){
			MyLanremexCallLog callLog = callLogs.get(i);
			// Runs before the i==0 branch, so the first log is also checked for being missed.
			addMissedCallLogs(callLog) ;
			if(i==0){
				addNewUniteLog(callLog);
				continue ;
			}
			LanremexUniteCallLog lastULog = uniteLogs.get(uniteLogs.size()-1);
			// Only the last group is compared. For logs x1, x2, y1, x3, where x2 and x3 match x1
			// under isSameUnite but y1 does not, the result is three groups: [x1,x2], [y1], [x3].
			if(lastULog.isSameUnite(callLog))
				lastULog.addLog(callLog);
			else 
				addNewUniteLog(callLog);
		}
	}
	
	private void addNewUniteLog(MyLanremexCallLog callLog) {
		LanremexUniteCallLog ulog = new LanremexUniteCallLog() ;
		ulog.addLog(callLog);
		uniteLogs.add(ulog);
	}
	
	private void addMissedCallLogs(MyLanremexCallLog callLog) {
		if (callLog.getStatus()==LanremexCallLogStatus.MISSED) {
			LanremexUniteCallLog ulog = new LanremexUniteCallLog() ;
			ulog.addLog(callLog);
			missedCallLogs.add(ulog);
		}
	}

	private void loadLogs(){
		loadLanremexLogFromDatabase() ;
		uniteCallLogs() ;
	}
	
	private void loadContacts(){
		allContacts =  LanremexService.instance().getAllSortedContacts();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadLogs();
		loadContacts() ;
	}
	
	private void freeList(){
		callLogs = null ;
		missedCallLogs = null ;
		uniteLogs = null ;
	}
	
	public void reloadData(){
		// Posting runs the reload after the current message finishes, for example after a dialog's
		// click handler returns.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				freeList();
				loadLogs() ;
				loadContacts();
				// The adapters are null until onCreateView has run, so a reload before that only
				// refreshes the lists.
				if(allAdapter!=null)
					allAdapter.updateListView(uniteLogs);
				if(missedAdapter!=null)
					missedAdapter.updateListView(missedCallLogs) ;
				if(inChoiceMode)
					disableChoiceMode() ;
				initBtns();
				// Refreshes the search results too; this returns at once when the number field is
				// empty.
				showFilteredCalllogsAndContacts();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set here rather than in onCreate, so isInstanciated stays false until a view exists.
		instance = this ;
		View view = inflater.inflate(R.layout.lanremex_history, container, false);
		ivDialpad = (ImageView) view.findViewById(R.id.iv_dialpad);
        numPad = (MyNumPad) view.findViewById(R.id.numpad);
        // The add-contact and call buttons sit inside the num pad, so they are looked up in
        // numPad's own hierarchy.
        btn_addContact_left = (Button) numPad.findViewById(R.id.btn_addContact_left);
        btn_addContact_right = (Button) numPad.findViewById(R.id.btn_addContact_right);
        btn_addContact_left.setOnClickListener(this);
        btn_addContact_right.setOnClickListener(this);
        btn_call = (Button) numPad.findViewById(R.id.btn_Call);
        
		et_editText = (EditText) view.findViewById(R.id.et_history_numpad_editText);
		layout_editText = (LinearLayout) view.findViewById(R.id.layout_history_numpad_editText);
		layout_control_btns = (RelativeLayout) view.findViewById(R.id.layout_history_control_btns);
		
		numPad.setEditText(et_editText);
		numPad.initDigit();
		et_editText.addTextChangedListener(T9TextWatcher);
		ivDialpad.setOnClickListener(this);
		btn_call.setOnClickListener(this);
		btn_all = (Button) view.findViewById(R.id.btn_history_all);
		btn_missed = (Button) view.findViewById(R.id.btn_history_missed);
		tv_edit = (TextView) view.findViewById(R.id.btn_history_edit);
		tv_edit_cancel = (TextView) view.findViewById(R.id.btn_history_edit_cancel);
		btn_delete = (ImageView) view.findViewById(R.id.btn_history_delete);
		btn_all.setOnClickListener(this);
		btn_missed.setOnClickListener(this);
		tv_edit.setOnClickListener(this);
		tv_edit_cancel.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		
		lv_callLog_all = (ListView) view.findViewById(R.id.lv_history_calllog_all);
		lv_callLog_missed = (ListView) view.findViewById(R.id.lv_history_calllog_missed);
		lv_contactNumber = (ListView) view.findViewById(R.id.contact_list);
		
		// These adapters start with the lists loaded in onCreate; later reloads reach them only
		// through updateListView.
		allAdapter = new HistoryListAdapter(getActivity(), uniteLogs);
		missedAdapter = new HistoryListAdapter(getActivity(), missedCallLogs) ;
		T9Adapter = new CallLogsAndContactsListAdapter(getActivity(), filteredCalllogs, filteredContacts);
		
		lv_callLog_all.setAdapter(allAdapter);
		lv_callLog_missed.setAdapter(missedAdapter) ;
		lv_contactNumber.setAdapter(T9Adapter) ;
		
		// One shared listener lets a drag on any of the three lists hide the num pad.
		lv_callLog_all.setOnScrollListener(scrollListener);
		lv_callLog_missed.setOnScrollListener(scrollListener) ;
		lv_contactNumber.setOnScrollListener(scrollListener) ;
		
		lv_callLog_all.setOnItemClickListener(this);
		lv_callLog_missed.setOnItemClickListener(this);
		lv_contactNumber.setOnItemClickListener(this);
		// Long click is wired only on the history lists, so onItemLongClick always receives a
		// LanremexUniteCallLog item.
		lv_callLog_all.setOnItemLongClickListener(this);
		lv_callLog_missed.setOnItemLongClickListener(this);
		// Sets currentAdapter before choice mode can be used, and also sets the tab buttons and
		// edit button state.
		switchToAllOrMissedCallLogs(TYPE_ALL) ;
		return view;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_history_all:
			switchToAllOrMissedCallLogs(TYPE_ALL);
			break;
		case R.id.btn_history_missed:
			switchToAllOrMissedCallLogs(TYPE_MISSED);
			break;
		case R.id.btn_history_edit:
			enableChoiceMode() ;
			break ;
		case R.id.btn_history_edit_cancel:
			disableChoiceMode() ;
			break ;
		case R.id.btn_history_delete:
			deleteCallLogs();
			break ;
		case R.id.iv_dialpad:
            popInAndOutNumPad();
            break;
		// Both add-contact buttons do the same thing.
		case R.id.btn_addContact_left:
        case R.id.btn_addContact_right:
            addContact();
            break;
        case R.id.btn_Call:
            call();
            break;
		}
	}
	
	private void switchToAllOrMissedCallLogs(int type){
		lv_type = type ;
		showListViewByType(lv_type);
		// showListViewByType has already set currentAdapter to the new tab's adapter, so this
		// resets the new tab. The old tab's adapter is reset in showListViewByType when it is
		// shown again.
		if(inChoiceMode)
			disableChoiceMode();
		initBtns() ;
	}
	
	private void showListViewByType(int type){
		if(type == TYPE_MISSED){
			showListViews(false, true, false);
			btn_all.setSelected(false);
			btn_missed.setSelected(true);
			currentAdapter = missedAdapter;
			if(missedAdapter.isInChoiceMode())
				missedAdapter.setInChoiceMode(false);
		}else if(type == TYPE_SEARCH){
			showListViews(false, false, true);
		}else{
			showListViews(true, false, false);
			btn_all.setSelected(true);
			btn_missed.setSelected(false);
			currentAdapter = allAdapter;
			if(allAdapter.isInChoiceMode())
				allAdapter.setInChoiceMode(false);
		}
	}
	
	private void showListViews(boolean all,boolean missed,boolean search){
		lv_callLog_all.setVisibility(all?View.VISIBLE:View.GONE);
		lv_callLog_missed.setVisibility(missed?View.VISIBLE:View.GONE);
		lv_contactNumber.setVisibility(search ? View.VISIBLE : View.GONE);
	}
	
	private void initBtns(){
		// The edit button is hidden when there are no logs at all. On the missed tab it is also
		// hidden when none are missed. For example, with 5 logs and 0 missed it shows on the all
		// tab only.
		if(callLogs==null || callLogs.isEmpty())
			tv_edit.setVisibility(View.GONE);
		else{
			if(lv_type == TYPE_ALL)
				tv_edit.setVisibility(View.VISIBLE);
			else if(lv_type == TYPE_MISSED){
				if(missedCallLogs==null || missedCallLogs.isEmpty())
					tv_edit.setVisibility(View.GONE);
				else 
					tv_edit.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void enableChoiceMode(){
		enableOrDisableChoiceMode(true);
	}
	
	private void disableChoiceMode(){
		enableOrDisableChoiceMode(false);
	}
	
	private void enableOrDisableChoiceMode(boolean inChoice){
		inChoiceMode = inChoice ;
		// Only the visible tab's adapter changes its mode.
		currentAdapter.setInChoiceMode(inChoiceMode);
		tv_edit_cancel.setVisibility(inChoiceMode ? View.VISIBLE : View.GONE);
		tv_edit.setVisibility(inChoiceMode?View.GONE:View.VISIBLE);
		btn_delete.setVisibility(inChoiceMode?View.VISIBLE:View.GONE);
	}
	
	private void deleteCallLogs(){
		// An empty string means no rows are checked; a non-empty string is passed unchanged to the
		// database delete.
		String selectedIds = currentAdapter.getSelectedCallLogIds() ;
		if(selectedIds.isEmpty())
			ToastUtil.showShort("请选择要删除的记录");
		else{
			ContactDataBase.getInstance().deleteCallLogs(selectedIds);
			// reloadData only posts its work, so disableChoiceMode below runs first, and the
			// posted run then finds inChoiceMode already false.
			reloadData() ;
			disableChoiceMode() ;
		}
	}
	
	private void call(){
		String number = et_editText.getText().toString() ;
		// A non-empty field is looked up by exact match against each contact's number, taking the
		// first match, and the number itself is the display name when none matches.
		if(!number.equals("")){
			String name = "" ;
			for(Contact c:allContacts){
				if(number.equals(c.getNumber())){
					name = c.getDisplayName() ;
					break ;
				}
			}
			if(name.equals(""))
				name = number ;
			LanremexCryptoCall.getInstance().makeCall(new Lanremex.LanremexAddressType(name, number));
		}else{
            // An empty field is filled with the number of the newest group's first log, so a
            // second press dials it; this also fires the T9 watcher.
            if (!uniteLogs.isEmpty()){
            	MyLanremexCallLog calllog=uniteLogs.get(0).getFirstLanremexCallLog();
                et_editText.setText(calllog.getNumber());
            }else
            	et_editText.setText("");

        }
		
	}
	
	private void addContact(){
		Intent intent = new Intent(getActivity(), LanremexContactEditor.class);
		// Sends type 0 to open a blank editor, as addNewContact does; editContact sends 1 along
		// with an existing contact.
		intent.putExtra("type", 0);
		String number = et_editText.getText().toString() ;
		if(number!=null && !number.isEmpty())
			intent.putExtra("number",number) ;
		startActivity(intent);
	}
	
	private void showContact(LanremexUniteCallLog log,Contact contact) {
		Intent intent = new Intent(getActivity(), LanremexContactViewer.class);
		intent.putExtra("unitelog", log);
		intent.putExtra("contact", contact);
		// The raw number is sent only when there is no contact to display it from.
		if(contact == null)
			intent.putExtra("unknownNumber", log.getFirstLanremexCallLog().getNumber());
		intent.putExtra("isContainHistory", true) ;
		startActivity(intent);
	}
	
	private void editContact(Contact contact){
		Intent intent = new Intent(getActivity(), LanremexContactEditor.class);
		intent.putExtra("type", 1);
		intent.putExtra("contact", contact);
		startActivity(intent);
	}
	
	private void addNewContact(String number){
		Intent intent = new Intent(getActivity(), LanremexContactEditor.class);
		intent.putExtra("type", 0);
		intent.putExtra("number", number) ;
		startActivity(intent) ;
	}
	
	// 选一个已有联系人，在编辑界面里把它的号码换成这个号码
	private void addToContact(final String number){
		// The copy fixes the list that the dialog indexes, so which always points to the contact
		// whose name was shown.
		final List<Contact> contacts = new ArrayList<Contact>(allContacts);
		String[] names = new String[contacts.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = contacts.get(i).getDisplayName();
		new AlertDialog.Builder(getActivity(), R.style.DialogTheme).setTitle(R.string.numPad_addContact_addToContact).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The contact is fetched again by id and its number overwritten on that fresh
				// object, which then goes to the editor; nothing is saved here.
				Contact contact = ContactDataBase.getInstance().getContactById(contacts.get(which).getId());
				contact.setNumber(number);
				editContact(contact);
			}
		}).create().show();
	}
	
	private void deleteCallLog(final LanremexUniteCallLog log) {
		new AlertDialog.Builder(getActivity(), R.style.DialogTheme).setTitle(getString(R.string.deleteCallLog) + "?").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<MyLanremexCallLog> logs = log.getLogs() ;
				// A group with no logs is left alone. Otherwise all its ids are deleted in one
				// call, followed by a full reload.
				if(logs!=null && !logs.isEmpty()){
					ContactDataBase.getInstance().deleteCallLogs(log.getCallLogIds()) ;
					reloadData();
				}
				
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	private void popInAndOutNumPad() {
        // This only slides the pad in; the scroll listener is what slides it out and brings back
        // the dialpad icon.
        if (numPad.getVisibility() != View.VISIBLE) {
            ivDialpad.setVisibility(View.GONE);
            numPad.setVisibility(View.VISIBLE);
            numPad.startAnimation(AnimationUtils.loadAnimation(numPad.getContext(), R.anim.slide_in_bottom_to_top));
        }
    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The search list is recognised by its adapter class, and each row's kind by its view
		// type. Either kind is dialled with its own name and number.
		if(CallLogsAndContactsListAdapter.class.isInstance(adapter.getAdapter())){
			CallLogsAndContactsListAdapter theAdapter = (CallLogsAndContactsListAdapter) adapter.getAdapter();
			int viewType = theAdapter.getItemViewType(position) ;
			if(viewType==CallLogsAndContactsListAdapter.VIEWTYPE_CALLLOG){
				MyLanremexCallLog log = (MyLanremexCallLog) theAdapter.getItem(position);
				LanremexCryptoCall.getInstance().makeCall(new Lanremex.LanremexAddressType(log.getUsername(), log.getNumber()));
			}else if (viewType==CallLogsAndContactsListAdapter.VIEWTYPE_CONTACT) {
				Contact contact = (Contact) theAdapter.getItem(position);
				LanremexCryptoCall.getInstance().makeCall(new Lanremex.LanremexAddressType(contact.getDisplayName(),contact.getNumber()));
			}
			return ;
		}
		
		
		// In choice mode a tap toggles the row's checkbox through its view holder instead of
		// dialling.
		if(inChoiceMode){
			HistoryListAdapter.HistoryViewHolder holder = (HistoryListAdapter.HistoryViewHolder) view.getTag();
			holder.cb.toggle() ;
			return ;
		}
		
		// A history row dials the first log of its group.
		LanremexUniteCallLog uniteLog=(LanremexUniteCallLog) adapter.getItemAtPosition(position);
		MyLanremexCallLog calllog=uniteLog.getFirstLanremexCallLog();
		LanremexCryptoCall.getInstance().makeCall(new Lanremex.LanremexAddressType(calllog.getUsername(), calllog.getNumber()));
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,
			int position, long id) {
		
		final LanremexUniteCallLog uniteLog = (LanremexUniteCallLog)adapter.getItemAtPosition(position);
		MyLanremexCallLog calllog = uniteLog.getFirstLanremexCallLog() ;
		final Contact contact = calllog.getContact();
		final String number = calllog.getNumber() ;
		String[] items ;
		
		
		
		// A known contact gets three items (show, edit, delete). An unknown number gets four
		// (show, add new, add to contact, delete), so the index meaning depends on this branch.
		if (contact != null) {
			items = new String[] { getString(R.string.show),getString(R.string.edit), getString(R.string.deleteCallLog) };
			
		} else {
			items = new String[] {getString(R.string.show), getString(R.string.numPad_addContact_addNew),
					getString(R.string.numPad_addContact_addToContact), getString(R.string.deleteCallLog) };
		}
		new AlertDialog.Builder(getActivity(), R.style.DialogTheme).setTitle(calllog.getUsername()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showContact(uniteLog,contact);
					return;
				case 1:
					if (contact != null) {
						editContact(contact);
					} else {
						addNewContact(number);
					}
					return ;
				case 2:
					// Index 2 deletes for a known contact but adds to an existing contact for an
					// unknown number; index 3 exists only in the four-item menu.
					if (contact != null) {
						deleteCallLog(uniteLog);
					} else {
						addToContact(number);
					}
					return ;
				case 3:
					deleteCallLog(uniteLog) ;
					return ;
				}
			}
		}).create().show();
		// Returning true consumes the press, so onItemClick does not also dial.
		return true;
	}
	
	// Hides the num pad as soon as the user starts scrolling a list
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a touch drag counts, not a fling. The dialpad icon is shown again so that
			// popInAndOutNumPad can bring the pad back.
			if(scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && numPad.getVisibility() !=View.GONE){
                ivDialpad.setVisibility(View.VISIBLE);
                numPad.setVisibility(View.GONE);
                numPad.startAnimation(AnimationUtils.loadAnimation(numPad.getContext(), R.anim.slide_out_top_to_bottom));
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	private TextWatcher T9TextWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any text shows the input row, hides the tab and control buttons and swaps in the
			// search list. Clearing the text restores the lv_type tab, which also leaves choice
			// mode and resets the edit button.
			boolean inputNotNull = s.length()>0;
			layout_editText.setVisibility(inputNotNull ? View.VISIBLE : View.GONE) ;
			layout_control_btns.setVisibility(inputNotNull ? View.GONE : View.VISIBLE) ;
			if(inputNotNull){
				showListViewByType(TYPE_SEARCH);
				showFilteredCalllogsAndContacts();
			}else{
				switchToAllOrMissedCallLogs(lv_type);
			}
		}
		
		
	};
	
	private void showFilteredCalllogsAndContacts() {
		String input = et_editText.getText().toString() ;
		if (input==null || input.isEmpty()) 
			return ;
		filteredCalllogs.clear();
		filteredContacts.clear();
		
		// Numbers already listed, so each number shows up only once
		List<String> T9Numbers = new ArrayList<String>(); 
		
		// Call logs are scanned before contacts, so a number already found in the history hides a
		// contact with the same number. For example, if input matches both a log and a contact
		// with the number n, only the log is listed.
		if(callLogs!=null && !callLogs.isEmpty()){
			for (MyLanremexCallLog log : callLogs) {
				String number = log.getNumber() ;
				// The duplicate check comes before the match test, so each number is matched at
				// most once across both passes.
				if(T9Numbers.contains(number))
					continue ;
				if(log.isT9SearchMatched(input)){
					filteredCalllogs.add(log);
					T9Numbers.add(number) ;
				}
			}
		}
		
		if(allContacts!=null && !allContacts.isEmpty()){
			for (Contact c : allContacts) {
				String number = c.getNumber() ;
				if(T9Numbers.contains(number))
					continue ;
				if(c.isT9SearchMatched(input)){	
					filteredContacts.add(c);
					T9Numbers.add(number) ;
				}
			}
		}

		// The input is passed along with both lists.
		T9Adapter.updateListView(filteredCalllogs,filteredContacts,input);
	}
}
