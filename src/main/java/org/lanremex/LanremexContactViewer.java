/*
 * Shows one contact, or a bare number with no saved contact, and can also list that number's call
 * history grouped by date. initUI reads the launching intent and binds views, then invalidate
 * fills them in and decides which buttons apply; invalidate runs again whenever the contact is
 * reloaded. onClick sends each toolbar button to its action. Edit and add open the contact editor
 * for a result, and onActivityResult reloads the contact from ContactDataBase and repaints. Delete
 * and favorite write to ContactDataBase and then ask LanremexService to refresh the rest of the
 * app.
 */
package org.lanremex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class LanremexContactViewer extends GActivity implements View.OnClickListener {
	private TextView tv_number,tv_name,tv_company,tv_email,tv_address,tv_title;
	private LinearLayout layout_number,layout_company,layout_email,layout_address,
							layout_calllog,layout_calllog_detail;
	private ImageView btn_back,btn_edit,btn_delete,btn_addContact,btn_favorite,btn_call,btn_message;
	private ImageView iv_photo;
	
	private Contact contact;
	/**
	 * Holds the contact's own number when a contact was passed, otherwise the "unknownNumber"
	 * extra; it is null if neither extra was given, which hides the number row.
	 */
	private String number;
	/**
	 * Set from the "isContainHistory" extra. When true, the screen gets the call-log title, edit
	 * and delete are hidden, and the history list is built from the "unitelog" extra.
	 */
	private boolean isContainHistory;
	/**
	 * Read from the contact in invalidate, then flipped locally on each favorite tap without
	 * reloading the contact, so the star can change state right away.
	 */
	private boolean isFavorited = false;
	
	private LayoutInflater inflater;
	
	private static LanremexContactViewer instance;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the two editor launches
	 * apart only by these values, so they must stay different.
	 */
	private static int EDIT_CONTACT = 0, ADD_CONTACT = 1;
	
	public static boolean isInstanced(){
		return instance != null;
	}
	
	public static LanremexContactViewer getInstance(){
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_contact_show);
		// The static instance is set before the views exist, so getInstance() can return a viewer
		// whose fields are still null. It returns the most recently created viewer until that one
		// is destroyed.
		instance = this;
		initUI();
		invalidate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only when this object is the registered one, so if a newer viewer was created
		// first, it keeps its reference.
		if (instance == this) {
			instance = null;
		}
	}
	
	
	private void initUI(){
		inflater = getLayoutInflater();
		
		Intent intent = getIntent();
		isContainHistory = intent.getBooleanExtra("isContainHistory", false);
		contact = (Contact)intent.getSerializableExtra("contact");
		String unknownNum = intent.getStringExtra("unknownNumber");
		// A passed contact wins over the unknown-number extra; the extra is used only when no
		// contact was sent.
		number = contact != null ? contact.getNumber() : unknownNum;
		
		tv_title = (TextView)findViewById(R.id.tv_contact_show_title);
		tv_name = (TextView)findViewById(R.id.tv_contact_show_name);
		tv_company = (TextView)findViewById(R.id.tv_contact_show_company);
		tv_number = (TextView)findViewById(R.id.tv_contact_show_number);
		tv_email = (TextView)findViewById(R.id.tv_contact_show_email);
		tv_address = (TextView)findViewById(R.id.tv_contact_show_address);
		layout_company = (LinearLayout)findViewById(R.id.layout_contact_show_company);
		layout_number = (LinearLayout)findViewById(R.id.layout_contact_show_number);
		layout_email = (LinearLayout)findViewById(R.id.layout_contact_show_email);
		layout_address = (LinearLayout)findViewById(R.id.layout_contact_show_address);
		layout_calllog = (LinearLayout)findViewById(R.id.layout_contact_show_calllog);
		layout_calllog_detail = (LinearLayout)findViewById(R.id.layout_contact_show_calllog_detail);
		iv_photo = (ImageView)findViewById(R.id.iv_contact_show_photo);
		btn_back = (ImageView)findViewById(R.id.btn_contact_show_back);
		btn_edit = (ImageView)findViewById(R.id.btn_contact_show_edit);
		btn_delete = (ImageView)findViewById(R.id.btn_contact_show_delete);
		btn_addContact = (ImageView)findViewById(R.id.btn_contact_show_save);
		btn_favorite = (ImageView)findViewById(R.id.btn_contact_show_favorite);
		btn_call = (ImageView)findViewById(R.id.btn_contact_show_call);
		btn_message = (ImageView)findViewById(R.id.btn_contact_show_message);
		
		btn_back.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_addContact.setOnClickListener(this);
		btn_favorite.setOnClickListener(this);
		btn_call.setOnClickListener(this);
		btn_message.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_contact_show_back:
			finish();
			break;
		case R.id.btn_contact_show_edit:
			editContact();
			break;
		case R.id.btn_contact_show_delete:
			deleteContact();
			break;
		case R.id.btn_contact_show_save:
			addContact();
			break;
		case R.id.btn_contact_show_favorite:
			addOrDeleteFavoriteContact();
			break;
		case R.id.btn_contact_show_call:
			makeCall();
			break;
		case R.id.btn_contact_show_message:
			sendMessage();
			break;
		}
	}

	private void invalidate(){
		// invalidate can run more than once, so every row and button is set explicitly for both
		// cases rather than relying on the layout's defaults.
		tv_title.setText(isContainHistory ? R.string.calllog_detail : R.string.show_contact);
		layout_calllog.setVisibility(isContainHistory ? View.VISIBLE : View.GONE);
		
		if(number != null && !number.isEmpty()){
			layout_number.setVisibility(View.VISIBLE);
			tv_number.setText(number);
		}
		else
			layout_number.setVisibility(View.GONE);
		
		if(contact != null){
			//是联系人
			btn_edit.setVisibility(View.VISIBLE);
			btn_delete.setVisibility(View.VISIBLE);
			btn_favorite.setVisibility(View.VISIBLE);
			btn_addContact.setVisibility(View.GONE);
			
			String name = contact.getDisplayName();
			String company = contact.getCompany();
			String email = contact.getEmail();
			String address = contact.getAddress();
			isFavorited = contact.isFavorited();
			btn_favorite.setSelected(isFavorited);
			Bitmap photo;
			// The photo is looked up in the cache by contact id; if there is none, the default
			// bitmap is used.
			byte[] photoBytes = CacheUtils.getPhotoByContactId(contact.getId());
			if(photoBytes != null)
				photo = CacheUtils.imageBytesToBitmap(photoBytes);
			else
				photo = CacheUtils.getDefaultPhoto();
			iv_photo.setImageBitmap(photo);
			
			tv_name.setText(name);
			
			if(company != null && !company.isEmpty()){
				layout_company.setVisibility(View.VISIBLE);
				tv_company.setText(company);
			}
			else
				layout_company.setVisibility(View.GONE);
			
			if(email != null && !email.isEmpty()){
				layout_email.setVisibility(View.VISIBLE);
				tv_email.setText(email);
			}
			else
				layout_email.setVisibility(View.GONE);
			
			if(address != null && !address.isEmpty()){
				layout_address.setVisibility(View.VISIBLE);
				tv_address.setText(address);
			}
			else
				layout_address.setVisibility(View.GONE);
		}
		else{
			//联系人为空
			btn_edit.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
			btn_favorite.setVisibility(View.GONE);
			btn_addContact.setVisibility(View.VISIBLE);
			
			iv_photo.setImageResource(R.drawable.gh_contact_photo_man_default);
			tv_name.setText("未知联系人");
			
			layout_company.setVisibility(View.GONE);
			layout_email.setVisibility(View.GONE);
			layout_address.setVisibility(View.GONE);
		}
		
		// Runs after the contact branch on purpose: a known contact opened from history keeps its
		// favorite button, but edit and delete are turned off again.
		if(isContainHistory){
			btn_edit.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
			
			loadHistoryInfo();
		}
	}
	
	private void loadHistoryInfo(){
		LanremexUniteCallLog ulog = (LanremexUniteCallLog)getIntent().getSerializableExtra("unitelog");
		// Dates are shown in the map's own key order, so the order of the groups depends on the
		// map that getLogsGroupByDate returns.
		Map<String, List<MyLanremexCallLog>> map = ulog.getLogsGroupByDate();
		Set<String> dates = map.keySet();
		
		// Clears earlier groups so that a repeat invalidate, such as after reloadContact, does not
		// add the history a second time.
		layout_calllog_detail.removeAllViews();
		
		for(String date : dates){
			LinearLayout v = (LinearLayout)inflater.inflate(R.layout.lanremex_history_info_list, null);
			TextView tvDate = (TextView)v.findViewById(R.id.tv_history_info_list_date);
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.historyinfo_list_detail_area);
			
			tvDate.setText(date);
			List<MyLanremexCallLog> tempLogs = map.get(date);
			
			for(MyLanremexCallLog log : tempLogs){
				LinearLayout logLayout = (LinearLayout)inflater.
						inflate(R.layout.lanremex_history_info_list_detail, null);
				
				TextView tvTime = (TextView)logLayout.findViewById(R.id.tv_history_info_list_detail_time);
				TextView tvDirection = (TextView)logLayout.findViewById(R.id.tv_history_info_list_detail_direction);
				TextView tvDuration = (TextView)logLayout.findViewById(R.id.tv_history_info_list_detail_duration);
				
				tvTime.setText(log.getTime());
				tvDuration.setText(log.getDurationString());
				
				// If none of the three checks matches, the direction text keeps whatever the
				// detail layout sets.
				if(log.isOutGoingCall())
					tvDirection.setText(R.string.calllog_status_outgoing);
				else if(log.isMissedCall())
					tvDirection.setText(R.string.calllog_status_missing);
				else if(log.isConnectedInComingCall())
					tvDirection.setText(R.string.calllog_status_incoming);
				
				ll.addView(logLayout);
			}

			layout_calllog_detail.addView(v);
		}
	}
	
	/**
	 * Replaces both contact and number with the stored record, then repaints. After adding a
	 * contact for an unknown number, the screen changes to contact mode: edit, delete and favorite
	 * appear, and save is hidden.
	 */
	private void reloadContact(int id){
		contact = ContactDataBase.getInstance().getContactById(id);
		number = contact.getNumber();
		invalidate();
	}
	
	private void editContact(){
		Intent intent = new Intent(this, LanremexContactEditor.class);
		// Type 1 with the contact asks the editor to edit; addContact uses type 0 with only the
		// number to create a new one.
		intent.putExtra("type", 1);
		intent.putExtra("contact", contact);
		startActivityForResult(intent, EDIT_CONTACT);
	}
	
	private void addContact(){
		Intent intent = new Intent(this, LanremexContactEditor.class);
		intent.putExtra("type", 0);
		intent.putExtra("number", number);
		startActivityForResult(intent, ADD_CONTACT);
	}
	
	private void deleteContact(){
		AlertDialog	dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
								.setTitle("删除联系人")
								.setMessage("是否删除联系人？")
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which){
										// Removes the record, its stored photo and its cached
										// photo, closes this screen, and then has the service
										// refresh every list that showed the contact.
										int id = contact.getId();
										ContactDataBase.getInstance().deleteContact(id);
										ContactDataBase.getInstance().deletePhoto(id);
										CacheUtils.deleteContactPhoto(id);
										LanremexContactViewer.this.finish();
										LanremexService.instance().updateDatasAndRefreshUI();
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which){}
								}).create();
		dialog.show();
	}
	
	private void addOrDeleteFavoriteContact(){
		// The favorite button is visible only when a contact exists, so contact is not null here.
		int id = contact.getId();
		String toastStr;
		
		if(isFavorited){
			ContactDataBase.getInstance().deleteFavoriteContact(id);
			toastStr = "已取消收藏";
		}else{
			ContactDataBase.getInstance().addFavoriteContact(id);
			toastStr = "收藏成功";
		}
		
		// Example: with isFavorited false, the contact is added, the button becomes selected and
		// the flag becomes true; a second tap undoes both.
		btn_favorite.setSelected(!isFavorited);
		isFavorited = !isFavorited ? true : false;
		ToastUtil.showShort(toastStr);
		
		LanremexService.instance().updateDatasAndRefreshUI();
	}
	
	private void makeCall(){
		// A bare number has no display name, so the number itself is passed as the name.
		String displayname = contact != null ? contact.getDisplayName() : number;
		Lanremex.LanremexAddressType addr = new Lanremex.LanremexAddressType(displayname, number);
		
		LanremexCryptoCall.getInstance().makeCall(addr);
	}
	
	private void sendMessage(){
		String ownerName = PreferencesUtil.getUsername();
		// Stops a chat with the user's own account: the number is compared with the stored
		// username, ignoring case.
		if(ownerName.equalsIgnoreCase(number)){
			ToastUtil.showShort(R.string.contact_can_not_be_yourself);
			return;
		}
		
		Intent intent = new Intent(this, LanremexChatActivity.class);
		// A known contact is handed over whole; a bare number goes as "sendTo".
		if(contact != null)
			intent.putExtra("contact", contact);
		else
			intent.putExtra("sendTo", number);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor leaves the screen unchanged.
		if(resultCode == RESULT_OK){
			if(requestCode == EDIT_CONTACT){
				boolean isDeleted = data.getBooleanExtra("isDeleted",false);
				// The editor reports that it deleted the contact, so there is nothing left to
				// show.
				if(isDeleted)
					finish();
				else{
					int contactId = contact.getId();
					reloadContact(contactId);
				}
			}
			if(requestCode == ADD_CONTACT){
				int idOfAddedContact = data.getIntExtra("idOfAddedContact", -1);
				// The new contact's id comes back as "idOfAddedContact", with -1 if the extra is
				// missing.
				reloadContact(idOfAddedContact);
			}
		}
	}

}
