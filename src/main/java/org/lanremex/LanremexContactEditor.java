/*
 * Lets the user create a new contact or edit an existing one (name, company, number, email,
 * address and a photo) and saves it through ContactDataBase and CacheUtils. onCreate reads the
 * mode, the contact and an optional preset number from the launching intent. initUI then wires the
 * views, and invalidate fills them for the chosen mode. A photo can come from the gallery or the
 * camera; both go through a square crop before its bytes land in img, while picking a phone
 * contact fills the text fields instead. On OK, insertOrUpdateContact writes the fields and any
 * photo change, sets the result and asks LanremexService to refresh.
 */
package org.lanremex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LanremexContactEditor extends GActivity implements View.OnClickListener {

	/**
	 * MIME type used for both the gallery pick and the crop request.
	 */
	public final static String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * NONE is compared with resultCode in onActivityResult, where 0 equals
	 * Activity.RESULT_CANCELED; the next four are request codes that route each returned result.
	 */
	public final static int NONE = 0;
	public final static int PHOTOHRAPH = 1;// 拍照
	public final static int PHOTOZOOM = 2; // 缩放
	public final static int PHOTORESOULT = 3;// 结果
	public final static int MOBILECONTACTS=4;//导入手机通信录联系人
	
	private ImageView btn_back;
	private TextView tv_title;
	private EditText et_name;
	private EditText et_company;
	private EditText et_number;
	private EditText et_email;
	private EditText et_address;
	private Button btn_ok;
	private Button btn_cancel;
	private Button btn_delete;
	private Button btn_import;
	private ImageView iv_photo;

	/**
	 * 0 means adding a new contact; any other value of the "type" extra means editing the passed
	 * contact.
	 */
	private int mState;
	private Contact contact;
	private String addedNumber;//当以号码插入联系人的时候有这个参数
	/**
	 * Photo bytes currently shown, null when there is no photo; replaced by a crop, an import or
	 * the delete choice, and read when saving.
	 */
	private byte[] img = null;
	/**
	 * Photo bytes loaded at start in edit mode, kept only to compare with img on save so the
	 * matching database action is chosen.
	 */
	private byte[] oldImg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_contact_edit);

		Intent intent = getIntent();
		mState = intent.getIntExtra("type", 0);
		// contact is read only on the edit paths (invalidate, save, delete), so it may be absent
		// when type is 0.
		contact = (Contact) intent.getSerializableExtra("contact");
		addedNumber = intent.getStringExtra("number");

		// initUI must run first because invalidate writes into the views it looks up.
		initUI();
		invalidate();
	}

	private void initUI() {
		tv_title = (TextView) findViewById(R.id.tv_contact_editor_title);
		
		iv_photo = (ImageView) findViewById(R.id.iv_contact_editor_photo);
		iv_photo.setOnClickListener(this);
		
		et_name = (EditText) findViewById(R.id.et_contact_editor_name);
		et_company = (EditText) findViewById(R.id.et_contact_editor_company);
		et_number = (EditText) findViewById(R.id.et_contact_editor_number);
		et_email = (EditText) findViewById(R.id.et_contact_editor_email);
		et_address = (EditText) findViewById(R.id.et_contact_editor_address);
		
		// All five fields share one watcher, so the OK state follows whichever field changes.
		et_name.addTextChangedListener(watcher);
		et_company.addTextChangedListener(watcher);
		et_number.addTextChangedListener(watcher);
		et_email.addTextChangedListener(watcher);
		et_address.addTextChangedListener(watcher);
		
		btn_ok = (Button) findViewById(R.id.btn_contact_editor_ok);
		btn_cancel = (Button) findViewById(R.id.btn_contact_editor_cancel);
		btn_delete = (Button) findViewById(R.id.btn_contact_editor_delete);
		btn_import = (Button) findViewById(R.id.btn_contact_editor_import);
		btn_back = (ImageView) findViewById(R.id.btn_contact_editor_back);
		
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_import.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}
	
	/**
	 * setText calls in invalidate and insertSelectedContact also fire this, keeping OK in step
	 * with programmatically filled values.
	 */
	private TextWatcher watcher=new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setOkEnabledOrNot();
		}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};
	
	/**
	 * 设置确定按钮是否可用，只有内容有效才可选
	 */
	private void setOkEnabledOrNot() {
		String name = et_name.getText().toString();
		String company = et_company.getText().toString();
		String number = et_number.getText().toString();
		String email = et_email.getText().toString();
		String address = et_address.getText().toString();

		// OK is disabled only when all five fields are empty; a single character in any field, for
		// example just an email, enables it. Text is not trimmed, so a field holding only spaces
		// counts as filled.
		if (name.isEmpty() && company.isEmpty() && number.isEmpty()
				&& email.isEmpty() && address.isEmpty())
			btn_ok.setEnabled(false);
		else
			btn_ok.setEnabled(true);
	}

	public void invalidate() {
		if (mState == 0) {
			tv_title.setText(getText(R.string.add_contact));
			btn_delete.setVisibility(View.GONE);
			// With a preset number, the number field is filled, colored and locked, and import is
			// hidden so a picked contact cannot replace that number.
			if (addedNumber != null && !addedNumber.isEmpty()){//插入联系人
				btn_import.setVisibility(View.GONE);
				et_number.setText(addedNumber);
				et_number.setTextColor(getResources().getColor(R.color.light_red));
				et_number.setEnabled(false);
			}else
				btn_import.setVisibility(View.VISIBLE);
				
		} else {
			tv_title.setText(getText(R.string.edit_contact));
			btn_import.setVisibility(View.GONE);
			btn_delete.setVisibility(View.VISIBLE);
			et_name.setText(contact.getName());
			et_company.setText(contact.getCompany());
			et_number.setText(contact.getNumber());
			et_email.setText(contact.getEmail());
			et_address.setText(contact.getAddress());
			
			// oldImg is set even when the cache has no photo, so null here means the contact
			// started without one.
			byte[] photo = CacheUtils.getPhotoByContactId(contact.getId());
			oldImg = photo;
			if (photo != null) {
				Bitmap bitmap = CacheUtils.imageBytesToBitmap(photo);
				iv_photo.setImageBitmap(bitmap);
				img = photo;
			}
		}
		// Runs at the end because the add path can leave every field empty, which must disable OK.
		setOkEnabledOrNot();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_contact_editor_photo:
			setImage();
			break;
		case R.id.btn_contact_editor_ok:
			insertOrUpdateContact();
			break;
		case R.id.btn_contact_editor_cancel:
		case R.id.btn_contact_editor_back:
			finish();
			break;
		case R.id.btn_contact_editor_delete:
			deleteContact();
			break;
		case R.id.btn_contact_editor_import:
			selectContactFromMobile();
			break;
		}
	}
	/**
	 * 得到展示的名称，结果依次优先是：1.输入的名称 2.号码3.公司4.email5.地址6.空字符串
	 */
	private String getDisplayName() {
		String name = et_name.getText().toString();// name
		String number = et_number.getText().toString();// number
		String company = et_company.getText().toString();// company
		String email = et_email.getText().toString();// email
		String address = et_address.getText().toString();// address
		
		// Fallback order is number, company, email, address; for example an empty name and number
		// with company "Foo" yields "Foo", and all five empty yields "".
		if (name.isEmpty()) {
			if (!number.isEmpty()) {
				name = number;
			} else if (!company.isEmpty()) {
				name = company;
			} else if (!email.isEmpty()) {
				name = email;
			} else if (!address.isEmpty()) {
				name = address;
			} else
				name = "";
		}
		return name;
		
	}

	private void insertOrUpdateContact() {
		String name = et_name.getText().toString();// name
		String company = et_company.getText().toString();// company
		String number = et_number.getText().toString();// number
		String email = et_email.getText().toString();// email
		String address = et_address.getText().toString();// address
		
		// Spaces are removed only from the stored number; getDisplayName reads the field again, so
		// "139 12" is stored as "13912" while a display name taken from it stays "139 12".
		number = number.replace(" ", "");
		String displayName=getDisplayName();
		// Every search key is derived from the display name: pinyin and its initials, each with
		// its T9 digit form, plus a per-word digit string.
		String pinyin = CharacterParser.getInstance().getStringPinYin(displayName);//pinyin
		String pinyinNum = CharacterParser.getInstance().getT9NumberForString(pinyin);//pinyinNum
		String pinyinInitial=CharacterParser.getInstance().getPinyinInitial(displayName);//pinyinInitial
		String pinyinInitialNum = CharacterParser.getInstance().getT9NumberForString(pinyinInitial);//pinyinInitialNum
		String pinyinNumberPerWord=CharacterParser.getInstance().getPinyinNumberPerWord(displayName);
		  		
		if (mState == 0) {
			// The returned id is narrowed to int for the photo table, the cache and the result
			// extra.
			long id=ContactDataBase.getInstance().insertContact(name, company, number, email, address,displayName, pinyin,
					pinyinNum,pinyinInitial,pinyinInitialNum,pinyinNumberPerWord);
			if(img!=null){
				ContactDataBase.getInstance().insertPhoto((int)id, img);
				CacheUtils.addContactPhoto((int)id, img);
			}
			// Only a caller that passed a preset number receives the new contact's id.
			if (addedNumber != null && !addedNumber.isEmpty())//插入联系人
				setResult(Activity.RESULT_OK, new Intent().putExtra("idOfAddedContact", (int)id));
			
		} else {
			int id = contact.getId();
			ContactDataBase.getInstance().updateContact(id, name, company, number, email, address,displayName, pinyin,
					pinyinNum,pinyinInitial,pinyinInitialNum,pinyinNumberPerWord);
			// Photo changes map to one database action each: none to some inserts, some to none
			// deletes, some to different bytes updates, and no photo before and after writes
			// nothing.
			if (oldImg == null && img != null) {
				ContactDataBase.getInstance().insertPhoto(id, img);
				CacheUtils.addContactPhoto(id, img);
			} else if (oldImg != null && img == null) {
				ContactDataBase.getInstance().deletePhoto(id);
				CacheUtils.deleteContactPhoto(id);
			} else if(oldImg!=null&&img!=null&&oldImg!=img){
				ContactDataBase.getInstance().updatePhoto(id, img);
				CacheUtils.addContactPhoto(id, img);
			}
			setResult(Activity.RESULT_OK, new Intent().putExtra("isDeleted", false));
		}

		// setResult is called before finish so the result reaches the caller; the service refresh
		// follows so other screens see the change.
		finish();
		LanremexService.instance().updateDatasAndRefreshUI();
	}

	private void deleteContact() {
		// The contact is removed only after the user confirms in this dialog.
		AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme).setTitle("删除联系人")
				.setMessage("是否删除联系人？")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the contact row, its photo row and the cached photo, then
						// reports isDeleted true to the caller.
						int id=contact.getId();
						ContactDataBase.getInstance().deleteContact(id);
						ContactDataBase.getInstance().deletePhoto(id);
						
						CacheUtils.deleteContactPhoto(id);
						
						setResult(Activity.RESULT_OK, new Intent().putExtra("isDeleted", true));
						finish();
						
						LanremexService.instance().updateDatasAndRefreshUI();
					}
				})
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	private void setImage() {
		String[] imageItems;
		// The delete item is offered only when a photo exists, so which == 2 can occur only in
		// that case.
		if(img!=null)
			imageItems = new String[] { getString(R.string.localUpload), getString(R.string.cameraUpload),getString(R.string.deleteImage) };
		else
			imageItems = new String[] { getString(R.string.localUpload), getString(R.string.cameraUpload)  };
		
		AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme).setItems(imageItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							localUpload();
							break;
						case 1:
							cameraUpload();
							break;
						case 2:
							cancelUpload();
							break;
						}
					}
				}).create();
		dialog.show();
	}

	private void localUpload() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		// Asks a gallery app for any image; the chosen Uri comes back under PHOTOZOOM.
		intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTOZOOM);
	}

	private void cameraUpload() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full picture to temp.jpg at the external storage root, and
		// onActivityResult reopens that same path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
		startActivityForResult(intent, PHOTOHRAPH);
	}
	private void cancelUpload() {
		// Only the view and img are cleared; the stored photo is deleted on save, through the
		// oldImg comparison.
		iv_photo.setImageResource(R.drawable.gh_contact_photo_man_default);
		img=null;
	}

	private void selectContactFromMobile() {
		Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI); 
		startActivityForResult(intent, MOBILECONTACTS);
	}
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// A cancelled activity of any kind stops here, so no crop or field reset happens.
		if(resultCode==NONE){
			return;
		}
		// 拍照
		if (requestCode == PHOTOHRAPH) {
			// This branch runs before the null check because a camera given EXTRA_OUTPUT may
			// return no data intent.
			File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
			startPhotoZoom(Uri.fromFile(picture));
		}

		// Every later branch reads data, so a missing intent ends handling here.
		if (data == null)
			return;

		// 读取相册缩放图片
		if (requestCode == PHOTOZOOM) {
			// The gallery result's Uri feeds the same crop step the camera uses.
			startPhotoZoom(data.getData());
		}
		// 处理结果
		if (requestCode == PHOTORESOULT) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				// The crop returns the bitmap itself under "data" because startPhotoZoom sets
				// return-data to true.
				Bitmap photo = extras.getParcelable("data");
				iv_photo.setImageBitmap(photo);
				img=CacheUtils.bitmapToBytes(photo);
			}
		}
		if(requestCode==MOBILECONTACTS){//inserting contact from mobile contacts
			// Phone contact picks fill the form but save nothing until OK is pressed.
			insertSelectedContact(data);
		}
		super.onActivityResult(requestCode, resultCode, data); 
	}

	private void startPhotoZoom(Uri uri) {
		// Requests a 1:1 crop scaled to 200 by 200 pixels, whose result comes back under
		// PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, PHOTORESOULT);
	}
	
	/**
	 * 将选取的联系人写在文本框中
	 */
	private void insertSelectedContact(Intent data){
		// Fields are cleared first so values from an earlier pick do not remain when the new
		// contact lacks them.
		et_name.setText("");
		et_company.setText("");
		et_number.setText("");
		et_email.setText("");
		et_address.setText("");
		ContentResolver resolver = getContentResolver();  
	    Uri contactData = data.getData();
		Cursor cursor = resolver.query(contactData, null, null, null, null);
	    cursor.moveToFirst();  
	    
	    // The row id links the contact to its phone, email, postal and organization rows queried
	    // below.
	    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));  
	    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    et_name.setText(name);
	    cursor.close();//name
	    
	    Cursor phone = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);  
	    // Each mobile-type number overwrites the field, so the last one found wins; other phone
	    // types are skipped, and with none the field stays empty.
	    while (phone.moveToNext()) {  
	        int phoneType = phone.getInt(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	        if(phoneType==ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
	        	String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	        	number=number.replace(" ", "");
	        	et_number.setText(number);
	        }
	    }
	    phone.close();//phone
	    
	    Cursor email = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId, null, null);
	    // Only the first email row is used, and likewise the first address and organization rows
	    // below.
	    if(email.moveToFirst()){
	        String emailAddress = email.getString(email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
	        et_email.setText(emailAddress);
	    }
	    email.close();//email
	    
	    Cursor address = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + contactId, null, null);
	    if(address.moveToFirst()){
	        String adr = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1)); 
	        et_address.setText(adr);
	    }
	    address.close();//address
	    
	    // Company is taken from the data row whose MIME type marks it as an organization.
	    Cursor orgCur = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + ContactsContract.CommonDataKinds.Organization.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'" , null, null);
	    if(orgCur.moveToFirst()){
	    	String company = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
	    	et_company.setText(company);
	    }
	    orgCur.close();//company
	    
	    Uri ref = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);  
	    // false requests the thumbnail photo rather than the high-resolution one.
	    InputStream ins =  ContactsContract.Contacts.openContactPhotoInputStream(resolver, ref,false);  
	    if (ins != null) {
			Bitmap bitmap = BitmapFactory.decodeStream(ins);  
			try {
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			iv_photo.setImageBitmap(bitmap);
			img=CacheUtils.bitmapToBytes(bitmap);
		}else{
			// With no phone photo, the default image is shown and img is cleared so no photo is
			// saved.
			iv_photo.setImageBitmap(CacheUtils.getDefaultPhoto());
			img=null;
		}
	    //photo
	}
	/**
	 * Maps a phone type to its label string; any type other than home, mobile, work, work fax or
	 * other returns null.
	 */
	private String getNumberTypeFromMobile(int type) {
		String numberType=null;
		if(type==ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
			numberType=getString(R.string.contact_type_home);
		if(type==ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
			numberType=getString(R.string.contact_type_mobile);
		if(type==ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
			numberType=getString(R.string.contact_type_work);
		if(type==ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
			numberType=getString(R.string.contact_type_fax);
		if(type==ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
			numberType=getString(R.string.contact_type_other);
		return numberType;
	}
}
