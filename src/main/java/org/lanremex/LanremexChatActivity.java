/*
 * Runs a one-to-one chat screen. It loads stored ChatMessage rows from ContactDataBase into a
 * ChatMsgAdapter, lets the user type text with expression images or pick a picture, camera shot or
 * file, and sends each through a LanremexChatRoom. A text send takes two steps: the click calls
 * getPK, whose HTTPS result reaches verifyPK by reflection, and verifyPK posts a numbered Message
 * that mHandler's case 17 turns into the real send. Pictures and files are uploaded on a worker
 * thread first, and the server URL is then sent as an external body URL. Delivery results come
 * back through onLanremexChatMessageStateChanged, which updates the message held in cm and clears
 * mSendingMsg, the flag that blocks a second send while one is pending.
 */
package org.lanremex;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.lanremex.LanremexSimpleListener.LanremexOnMessageReceivedListener;
import org.lanremex.ResizeLinearLayout.OnResizeListener;
import org.lanremex.compatibility.Compatibility;
import org.lanremex.core.LanremexAddress;
import org.lanremex.core.LanremexChatMessage;
import org.lanremex.core.LanremexChatMessage.State;
import org.lanremex.core.LanremexChatMessage.StateListener;
import org.lanremex.core.LanremexChatRoom;
import org.lanremex.core.LanremexCore;
import org.lanremex.core.LanremexFriend;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to chatRoom.sendMessage as the StateListener, so delivery callbacks
 * for its own sends come back here. It also registers itself with LanremexManager to receive
 * incoming messages.
 */
public class LanremexChatActivity extends GActivity implements OnClickListener, StateListener, OnFocusChangeListener, LanremexOnMessageReceivedListener {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this object. Other
	 * classes reach the live chat screen through getInstance and isInstanced.
	 */
	private static LanremexChatActivity instance;
	/**
	 * initView seeds both flags from the current SD card state. onStart compares them, and when
	 * they differ it copies current into previous and redraws the list.
	 */
	public static boolean SDCard_previous = true;
	public static boolean SDCard_current = true;
	private static final String TAG = LanremexChatActivity.class.getSimpleName();
	/**
	 * Request codes handed to startActivityForResult and matched again in onActivityResult.
	 */
	private static int ADD_CONTACT = 0;
	private static int SELECT_PICTURE = 1;  
	private static int SELECT_CAMERA = 2;
	private static int SELECT_FILE = 3;
	/**
	 * What-codes posted to mHandler by the upload and save workers. Each one closes pDialog before
	 * showing its result.
	 */
	private static final int FILE_SAVE_COMPLETED = 1;
	private static final int IMAGE_UPLOAD_COMPLETED = 2;
	private static final int IMAGE_UPLOAD_FAILED = 3;
	private static final int FILE_UPLOAD_COMPLETED = 4;
	private static final int FILE_UPLOAD_FAILED = 5;
	/**
	 * The TextWatcher reverts any edit that would push the input past this many characters.
	 */
	private static final int MESSAGE_MAX_LENGTH = 80;
	/**
	 * Public what-codes that code holding mHandler, such as the ChatMsgAdapter built with it,
	 * posts back to this screen. MSG_DELETE and MSG_SEND_AGAIN carry the row id in arg1 and the
	 * list position in arg2. MSG_COPY, MSG_SAVE_PICTURE and MSG_SAVE_FILE carry only the id.
	 */
	public static final int MSG_SHOW_PICTURE = 6;
	public static final int MSG_DELETE = 7;
	public static final int MSG_COPY = 8;	
	public static final int MSG_SAVE_PICTURE = 9;
	public static final int MSG_SAVE_FILE = 10;
	public static final int MSG_SEND_AGAIN = 11;
	public static final int MSG_ALL_LOADED = 12;
	public static final int MSG_TIMING = 13;

	private LinearLayout btn_chat_contact;
	private TextView tv_btn_chat_contact;
	private LinearLayout btn_chat_call;
	private ImageView btn_send ;
	private ImageView iv_face;
	private ImageView iv_delete;
	private ImageView iv_back;
	private ImageView iv_msg_type;
	private ImageButton ib_Picture;
	private ImageButton ib_Camera;
	private ImageButton ib_File;
	private EditText et_msg;
	private RelativeLayout rl_add_contact;
	private RelativeLayout rl_More;  
	private RelativeLayout rl_Face;  
	private RelativeLayout rl_input_bar;
	private MyAddEditText et_add_contact;
	private TextView tv_chater;
	private TextView tv_edit_msg;
	private TextView tv_cancel;
	private View separator_line;
	private LinearLayout ll_chat_operation;
	private ResizeLinearLayout ll_chat;
	private MessageListView lv_messages;
	private ProgressDialog pDialog;	
	private AlertDialog dialog = null;
	private AlertDialog dialog_preview_image = null;
	private LinearLayout image_preview_layout;
	private ImageView imagePreview;
	private File tmpFile;
	private FragmentManager fManager;
	private LanremexSearchContactsFragment chat_search_contacts_fragment;

	private Contact contact;
	private LanremexCore lc;
	private LanremexChatRoom chatRoom;
	/**
	 * Temporary copy of map's entries, sorted by deleteMessages and released once the deletion
	 * finishes.
	 */
	private ArrayList<Entry<Integer,Boolean>> mappingList;
	/**
	 * Selection map shared with the adapter and keyed by list position. deleteMessages reads its
	 * keys, and changeUIState clears it when edit mode is left.
	 */
	private Map<Integer,Boolean> map;
	private ChatMsgAdapter adapter;
	/**
	 * Rows shown by the adapter, oldest first. Pull-to-refresh inserts older pages at index 0,
	 * while new and resent messages are appended at the end.
	 */
	private List<ChatMessage> chatHistory;
	private Drawable mAddDrawable;
	/**
	 * Cached TimingMessage for a delete-after-read resend. sendMessageAgain fills it and handler
	 * case 17 reads it.
	 */
	private TimingMessage time_message;

	private PopupWindow burn_duration_popup;
	private Handler mHandler;
	private InputMethodManager inputManager;

	private String receiver;
	private String currentUsername;
	/**
	 * Keyboard height inferred from the layout shrinking, or 0 when it grows back. It lifts the
	 * burn-duration popup above the keyboard.
	 */
	private int soft_input_height;
	/**
	 * 0 sends a normal text and 1 a delete-after-read text. The popup rows set it together with
	 * duration, which is 10 or 30.
	 */
	private int msg_type = 0;
	private int duration = 10;
	private int burnMode = 0;
	/**
	 * 0 while no recipient is known, the new-message mode in which the send click takes the
	 * receiver from et_add_contact. It becomes 1 once a contact or receiver is set.
	 */
	private int mFlag_Activity;
	private String sipUri;
	/**
	 * The ChatMessage most recently saved or picked for resend. The state callback updates its
	 * status and then sets it to null. Handler case 17 treats null as a fresh text send and
	 * non-null as a resend prepared by sendMessageAgain.
	 */
	private ChatMessage cm;
	/**
	 * Set before each chatRoom.sendMessage and cleared on Delivered or NotDelivered. While it is
	 * true, the send button only shows a toast.
	 */
	private boolean mSendingMsg = false;
	private Thread uploadThread;
	
	/**
	 * On touch-down in the message list, hides the soft keyboard when some focused view has a
	 * window. It returns false so the list still scrolls and handles item clicks.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
				{
					inputManager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);
				}
			}

			return false;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}


	public static LanremexChatActivity getInstance() {
		return instance;
	}

	public static boolean isInstanced() {
		return instance != null;
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Prefers the contact's number, then receiver, then the empty string. For example, with no
	 * contact and receiver "1001" it returns "1001".
	 */
	public String getRemoteContact() {
		return contact != null ? contact.getNumber() : (StringUtils.isTextEmpty(receiver) ? "" : receiver);
	}
	
	public void setContact(Contact c) {
		contact = c;
	}
	
	public Contact getContact() {
		return contact;
	}
	
	public int getFlag() {
		return mFlag_Activity;
	}
	
	public void setFlag(int flag) {
		mFlag_Activity = flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_chat);
		// The keyboard stays hidden when the screen opens, until the user taps the input field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		instance = this;
		// The camera may outlive this screen: its file is found again after a recreate
		if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
			tmpFile = new File(savedInstanceState.getString("tmpFile"));
		}
		currentUsername = PreferencesUtil.getUsername();
		contact = (Contact) getIntent().getSerializableExtra("contact");
		lc = LanremexManager.getLcIfManagerNotDestroyedOrNull();
		LanremexManager.removeListener(this);
		LanremexManager.addListener(this);

		// The order matters: the handler must exist before showChatHistory gives it to the
		// adapter. initUI needs the views from initView and sets chatHistory, which
		// showChatHistory then binds.
		initHandler();
		initView();
		initUI();
		showChatHistory();
	}
	
	/**
	 * Keeps the camera target path across recreation, so onActivityResult can still find the photo
	 * the camera wrote.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tmpFile != null) {
			outState.putString("tmpFile", tmpFile.getAbsolutePath());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (SDCard_previous != SDCard_current){
			SDCard_previous = SDCard_current;
			freshData();
		}
		// Without history there is nothing to select, so the edit button stays hidden.
		if (chatHistory == null || chatHistory.isEmpty()) {
			tv_edit_msg.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        LanremexManager.removeListener(this);
		if (burn_duration_popup != null && burn_duration_popup.isShowing()) {
			burn_duration_popup.dismiss();
			burn_duration_popup = null;
		}
		// Once mHandler is null, worker callbacks that check for null stop posting results to this
		// destroyed screen.
		chatHistory.clear();
		chatHistory = null;
		mHandler = null;
		// A newer chat screen may already have taken the instance
		if (instance == this) {
			instance = null;
		}
		System.gc();
	}

	/**
	 * Builds the main-thread Handler that every worker, callback and adapter action posts to. The
	 * screen's UI changes run here.
	 */
	private void initHandler() {
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case FILE_SAVE_COMPLETED:
					pDialog.cancel();ToastUtil.showShort(R.string.file_saved_to_root_directory);
					break;
				// The bundle holds the server URL and the image bytes. Passing both makes
				// sendMessage take its image branch, which saves a local copy before sending.
				case IMAGE_UPLOAD_COMPLETED:
					pDialog.cancel();
					Bundle bundle = msg.getData();
					String url = bundle.getString("url");
					byte[] bytes = bundle.getByteArray("bytes");
					if (url == null) {
						ToastUtil.showShort(R.string.error);
					} else {
						LanremexChatActivity.this.sendMessage(null, bytes, url, null);
					}
					break;
				case IMAGE_UPLOAD_FAILED:
					pDialog.cancel();
					ToastUtil.showShort("图片上传失败");
					break;
				// Only the URL is passed, with null bytes, so sendMessage takes its file branch.
				case FILE_UPLOAD_COMPLETED:
					pDialog.cancel();
					String file_url = msg.getData().getString("url");
					if (file_url == null) {
						ToastUtil.showShort(R.string.error);
					} else {
						LanremexChatActivity.this.sendMessage(null, null, file_url, null);
					}
					break;
				case FILE_UPLOAD_FAILED:
					pDialog.cancel();
					ToastUtil.showShort("文件上传失败");
					break;
				// Shows the stored picture full size in a dialog, and a tap on the image closes
				// it. A missing file only produces a toast, so no dialog opens.
				case MSG_SHOW_PICTURE:
					String imgPath = msg.getData().getString("path");
					ImageView iv = new ImageView(LanremexChatActivity.this);
					iv.setAdjustViewBounds(true);
					iv.setScaleType(ScaleType.FIT_XY);  
					iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					if (!new File(imgPath).exists()) {
						ToastUtil.showShort(R.string.SD_card_not_available);
						break;
					}
					iv.setImageDrawable(Drawable.createFromPath(imgPath));
					iv.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							dialog = null;
						}
					});

					dialog = new AlertDialog.Builder(LanremexChatActivity.this)
							.setView(iv)
							.create();
					dialog.show();

					break;
				// Asks for confirmation before calling deleteMessage with the id and position
				// taken from arg1 and arg2.
				case MSG_DELETE:
					final int id = msg.arg1;
					final int position = msg.arg2;
					new AlertDialog.Builder(LanremexChatActivity.this)
					.setMessage("确定删除本条消息？")
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteMessage(id, position);
						}
					})
					.create().show();
					break;
				case MSG_COPY:
					copyMsgToClipboard(msg.arg1);
					break;
				case MSG_SAVE_PICTURE:
					saveImage(msg.arg1);
					break;
				case MSG_SAVE_FILE:
					saveFile(msg.arg1);
					break;
				case MSG_SEND_AGAIN:
					sendMessageAgain(msg.arg1, msg.arg2);
					break;
				case MSG_ALL_LOADED:
					ToastUtil.showShort("所有消息已经加载完毕");
					break;
				// The adapter's updateView receives arg1 and arg2 as sent, and nothing happens if
				// the adapter is not built yet.
				case MSG_TIMING:
					if (adapter != null) {
						adapter.updateView(msg.arg1, msg.arg2);
					}
					break;
				// Codes 16 to 22 come from verifyPK: 16 is a null response, 17 a verified result,
				// 18 a failed check, 19 a JSON error, 20 params_error, 21 wrong_id and 22 any
				// other failure reason.
				case 16:
					Log.e(TAG, "get pk response null");
					ToastUtil.showShort("服务器数据错误");
					break;
				case 17:
					// msg.obj holds the Base64-decoded pkR bytes. For a fresh send, updateUI first
					// loads the history for the recipient that is now known, and only then does
					// sendMessage append the new row to that list.
					final byte[] pk = (byte[]) msg.obj;
					if (cm == null) {
						updateUI();
						LanremexChatActivity.this.sendMessage(et_msg.getText().toString(), null, null, pk);
					} else {
						// The resend branch relies on chatRoom having been set by sendMessageAgain
						// before it called getPK. A delete-after-read resend restarts the
						// countdown at its full duration and sends the cached text with type 1. A
						// plain text resend sends type 0. Both put back the row that
						// sendMessageAgain removed from chatHistory.
						if (cm.isDeleteAfterReadTextType()) {
							time_message.setLeftTime(time_message.getDuration());
							mSendingMsg = true;
							// The text goes onto the wire as GBK bytes, the same encoding
							// sendMessage uses.
							byte[] msg_byte = time_message.getChatMessage().getMessage().getBytes(Charset.forName("GBK"));
							LanremexChatMessage chatMessage = chatRoom.createLanremexChatMessage(msg_byte);
							chatRoom.sendMessage(chatMessage, LanremexChatActivity.getInstance(), pk, 1, burnMode, time_message.getDuration());
							addToChatHistory(time_message.getChatMessage());
							freshData();
							updateMsgFragmentMap();
						} else if (cm.isTextType()) {
							mSendingMsg = true;
							byte[] msg_byte = cm.getMessage().getBytes(Charset.forName("GBK"));
							LanremexChatMessage chatMessage = chatRoom.createLanremexChatMessage(msg_byte);
							chatRoom.sendMessage(chatMessage, LanremexChatActivity.getInstance(), pk, 0, burnMode, duration);
							addToChatHistory(cm);
							freshData();
							updateMsgFragmentMap();
						}
					}

					break;
				case 18:
					Log.e(TAG, "check pk fail");
					ToastUtil.showShort("服务器数据错误");	
					break;
				case 19:
					Log.e(TAG, "get pk jsonobject error");
					ToastUtil.showShort("服务器数据错误");	
					break;
				case 20:
					Log.e(TAG, "get pk params error");
					ToastUtil.showShort("服务器数据错误");	
					break;
				case 21:
					Log.e(TAG, "get pk wrong id");
					ToastUtil.showShort("该号码不存在");	
					break;
				case 22:
					Log.e(TAG, "get pk other error");
					ToastUtil.showShort("服务器数据错误");	
					break;
				default:
					break;
				}
			}
		};
	}

	private void initView() {
		// Takes the SD card state through LanremexActivity, so that screen must already exist.
		SDCard_previous = LanremexActivity.getInstance().ifSDCardAvailable();
		SDCard_current = SDCard_previous;
		iv_back = (ImageView) findViewById(R.id.chat_ivBack);
		tv_cancel = (TextView) findViewById(R.id.chat_ivCancel);
		tv_chater = (TextView) findViewById(R.id.chat_txtName);
		tv_edit_msg = (TextView) findViewById(R.id.chat_btnEdit);
		iv_delete = (ImageView) findViewById(R.id.chat_ivDelete);
		iv_back.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		tv_edit_msg.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		separator_line = findViewById(R.id.separator_line);
		fManager = getSupportFragmentManager();
		chat_search_contacts_fragment = (LanremexSearchContactsFragment) fManager.findFragmentById(R.id.chat_fragment_searchContacts);
		rl_add_contact = (RelativeLayout) findViewById(R.id.rl_add_contact);
		et_add_contact = (MyAddEditText) findViewById(R.id.et_add_contact);
		mAddDrawable = et_add_contact.getDrawable();
		// Treats a touch release over the trailing drawable as a tap on it. For example, with
		// width 600, right padding 10 and a 40 px drawable, an x above 550 opens the contact
		// picker with type 2. Returning false lets the EditText handle the touch as well.
		et_add_contact.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mAddDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() > et_add_contact.getWidth() - et_add_contact.getPaddingRight() - mAddDrawable.getIntrinsicWidth())
					{
						Intent intent = new Intent(LanremexChatActivity.this, LanremexSelectContactActivity.class);
						intent.putExtra("type", 2);
						startActivity(intent);
					}
				}
				return false;
			}
		});
		ll_chat_operation = (LinearLayout) findViewById(R.id.ll_chat_operation);
		btn_chat_call = (LinearLayout) findViewById(R.id.btn_chat_call);
		btn_chat_contact = (LinearLayout) findViewById(R.id.btn_chat_contact);
		btn_chat_call.setOnClickListener(this);
		btn_chat_contact.setOnClickListener(this);
		tv_btn_chat_contact = (TextView) findViewById(R.id.tv_btn_chat_contact);
		tv_btn_chat_contact.setText(contact == null ? "新建联系人" : "查看联系人");
		rl_input_bar = (RelativeLayout) findViewById(R.id.FaceRelativeLayout);
		ib_Picture = (ImageButton) findViewById(R.id.msg_ibPicture);
		ib_Camera = (ImageButton) findViewById(R.id.msg_ibCamera);
		ib_File = (ImageButton) findViewById(R.id.msg_ibFile);
		iv_face = (ImageView) findViewById(R.id.msg_btnFace);
		iv_msg_type = (ImageView) findViewById(R.id.msg_delete_after_read_icon);
		et_msg = (EditText) findViewById(R.id.msg_edtMsg);
		btn_send = (ImageView) findViewById(R.id.msg_btnSend);
		rl_More = (RelativeLayout) findViewById(R.id.msg_rlMore);
		rl_Face = (RelativeLayout) findViewById(R.id.rl_faceChoose);
		lv_messages = (MessageListView) findViewById(R.id.chat_listview);
		iv_face.setOnClickListener(this);
		findViewById(R.id.msg_btnMore).setOnClickListener(this);
		ib_Picture.setOnClickListener(this);
		ib_Camera.setOnClickListener(this);
		ib_File.setOnClickListener(this);
		initFacePanel();
		iv_msg_type.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		et_msg.setOnClickListener(this);
		et_msg.setOnFocusChangeListener(this);
		et_msg.addTextChangedListener(watcher);
		lv_messages.setOnTouchListener(touchListener);
		// The background step does nothing; the database read runs in onPostExecute on the main
		// thread. Using chatHistory.size() as the offset fetches the page just older than the rows
		// already shown, and an empty page posts MSG_ALL_LOADED.
		lv_messages.setOnRefreshListener(new MessageListView.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						List<ChatMessage> chatList;
						if (contact != null) {
							chatList = ContactDataBase.getInstance().getChatMessageHistory(currentUsername, contact.getNumber(), chatHistory.size());
						} else {
							chatList = ContactDataBase.getInstance().getChatMessageHistory(currentUsername, receiver, chatHistory.size());
						}
						addToChatHistory(chatList);
						lv_messages.onRefreshComplete();
						freshData();
					}
				}.execute();
			}
		});
		lv_messages.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Only in edit mode a row click toggles that row's checkbox. Any tag that is not a
				// LeftViewHolder is cast to RightViewHolder.
				if (adapter.getEditStatus()) {
					if (view.getTag() instanceof ChatMsgAdapter.LeftViewHolder) {
						ChatMsgAdapter.LeftViewHolder leftHolder = (ChatMsgAdapter.LeftViewHolder) view.getTag();
						leftHolder.cbSelectMsg.toggle();
					} else {
						ChatMsgAdapter.RightViewHolder rightHolder = (ChatMsgAdapter.RightViewHolder) view.getTag();
						rightHolder.cbSelectMsg.toggle();
					}
				}
			}
			
		});
		ll_chat = (ResizeLinearLayout) findViewById(R.id.layout_chat);
		ll_chat.setOnResizeListener(new OnResizeListener() {
			
			@Override
			public void onResize(int width, int height, int old_width, int old_height) {
				// For example, when the height drops from 1200 to 800, soft_input_height becomes
				// 400. Any growth resets it to 0.
				if (height < old_height) {
					soft_input_height = old_height - height;
				} else {
					soft_input_height = 0;
				}
			}
		});
	}
	
	/**
	 * Picks one of three modes: a saved contact from the intent, a bare number from the sendTo
	 * extra, or neither. With neither, the screen becomes a new-message composer: the search
	 * fragment filters on et_add_contact, pull-to-refresh is off, and the history starts empty.
	 */
	private void initUI() {
		if (contact != null) {
			mFlag_Activity = 1;
			tv_chater.setText(contact.getDisplayName());
			rl_add_contact.setVisibility(View.GONE);
			chatHistory = getChatHistory(currentUsername, contact.getNumber());
			if (chatHistory == null) {
				chatHistory = new ArrayList<ChatMessage>();
			}
		} else {
			receiver = getIntent().getStringExtra("sendTo");
			if (!StringUtils.isTextEmpty(receiver)) {
				mFlag_Activity = 1;
				tv_chater.setText(receiver);
				rl_add_contact.setVisibility(View.GONE);
				chatHistory = getChatHistory(currentUsername, receiver);
				if (chatHistory == null) {
					chatHistory = new ArrayList<ChatMessage>();
				}
			} else {
				mFlag_Activity = 0;
				tv_chater.setText("新消息");
				separator_line.setVisibility(View.GONE);
				ll_chat_operation.setVisibility(View.GONE);
				tv_edit_msg.setVisibility(View.GONE);
				chat_search_contacts_fragment.setFilterEdit(et_add_contact);
				chat_search_contacts_fragment.setItemClickType(2);
				chat_search_contacts_fragment.setFlag(1);
				chat_search_contacts_fragment.invalidate();
				lv_messages.setIsRefreshable(false);
				chatHistory = new ArrayList<ChatMessage>();
			}
		}
	}
	
	/**
	 * Builds the adapter once, with the peer shown as online only when the friend's status string
	 * equals "Online". It then scrolls to the newest row.
	 */
	private void showChatHistory() {
		if (adapter == null) {
			boolean isOnline = false;
			if (contact != null) {
				LanremexFriend friend = contact.getFriend();
				if (friend != null) {
					isOnline = "Online".equals(friend.getStatus().toString());
				}
			}
			map = new HashMap<Integer, Boolean>();
			adapter = new ChatMsgAdapter(this, chatHistory, map, mHandler, lv_messages, isOnline);
			lv_messages.setAdapter(adapter);
			if (chatHistory.size() != 0) {
				lv_messages.setSelection(chatHistory.size() - 1);	
			}
		}
	}

	/**
	 * Switches the screen into conversation mode once a recipient is known. It is called from
	 * handler case 17 and from reloadContact, and it reloads the history from the database. When
	 * no rows are found it hides the edit button and uses an empty list.
	 */
	public void updateUI() {
		mFlag_Activity = 1;
		if (contact != null) {
			tv_chater.setText(contact.getDisplayName());
			tv_btn_chat_contact.setText("查看联系人");
			chatHistory = getChatHistory(currentUsername, contact.getNumber());
		} else {
			tv_chater.setText(receiver);
			tv_btn_chat_contact.setText("新建联系人");
			chatHistory = getChatHistory(currentUsername, receiver);
		}
		rl_add_contact.setVisibility(View.GONE);
		separator_line.setVisibility(View.VISIBLE);
		ll_chat_operation.setVisibility(View.VISIBLE);
		lv_messages.setIsRefreshable(true);
		if (chatHistory == null) {
			tv_edit_msg.setVisibility(View.GONE);
			chatHistory = new ArrayList<ChatMessage>();
		}
		adapter.updateView(chatHistory);
	}

	/**
	 * Acts only when the type_msg extra is empty. A picture path in type_picture wins over a file
	 * path in type_file.
	 */
	public void sendNewMessage(Intent intent) {
		if (StringUtils.isTextEmpty(intent.getStringExtra("type_msg"))) {
			String filePath = intent.getStringExtra("type_picture");
			if (!StringUtils.isTextEmpty(filePath)) {
				uploadAndSendImage(filePath);
			} else {
				filePath = intent.getStringExtra("type_file");
				if (!StringUtils.isTextEmpty(filePath)) {
					uploadAndSendFile(filePath);
				}
			}
		}
	}
	
	/**
	 * Reads the newest page at offset 0. An empty result is turned into null, so callers create
	 * their own empty list.
	 */
	public List<ChatMessage> getChatHistory(String from,String to) {

		List<ChatMessage> chatList = ContactDataBase.getInstance().getChatMessageHistory(from,to, 0);
		if (chatList == null || chatList.size() == 0) {
			Log.i("showChatHistory", "chatHistory == null || chatHistory.size() == 0");
			chatList = null;
		}
		return chatList;		
	}

	/**
	 * A single dispatcher for the screen's buttons and for the popup rows that
	 * popUpBurnDurationWindow registers with this listener.
	 */
	@Override
	public void onClick(View v) {   
		int id = v.getId(); 
		switch (id) {
		case R.id.chat_ivBack:
			finish();
			break;
		case R.id.chat_ivCancel:
			changeUIState();
			break;
		case R.id.chat_ivDelete:
			deleteMessages();
			break;
		case R.id.chat_btnEdit:
			changeUIState();
			break;
		case R.id.btn_chat_call:
			call();
			break;
		case R.id.btn_chat_contact:
			showOrAddContact();
			break;
		case R.id.msg_delete_after_read_icon:
			popUpBurnDurationWindow();
			break;
		// If the More panel is open, the face panel replaces it. Otherwise the face panel toggles
		// and the icon flips between cancel and add.
		case R.id.msg_btnFace:
			if(rl_More.getVisibility()!=View.VISIBLE)
			{    
				if(rl_Face.getVisibility()!=View.VISIBLE)  
				{
					iv_face.setBackgroundResource(R.drawable.gh_cancel);
					inputManager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);
					rl_Face.setVisibility(View.VISIBLE); 					
				}     
				else   
				{
					iv_face.setBackgroundResource(R.drawable.gh_add);
					rl_Face.setVisibility(View.GONE);
				}
			} 
			else
			{
				rl_More.setVisibility(View.GONE);
				rl_Face.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.msg_btnMore:
			iv_face.setBackgroundResource(R.drawable.gh_add);
			rl_Face.setVisibility(View.GONE);
			inputManager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);
			rl_More.setVisibility(rl_More.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		// The checks run in order: SD card, pending send, empty text, then a recipient in
		// new-message mode. getPK only starts the key lookup; the text is actually sent later in
		// handler case 17, which reads et_msg again at that point.
		case R.id.msg_btnSend:
			if (!LanremexActivity.getInstance().ifSDCardAvailable()) {
				ToastUtil.showShort(R.string.operation_denied_SD_card_not_available);
				break;
			}
			if (mSendingMsg) {
				ToastUtil.showShort("有消息在发送中，请稍候");	
				break;
			}
			String inputText = et_msg.getText().toString();
			String remote = et_add_contact.getText().toString();
			if (StringUtils.isTextEmpty(inputText)) {
				ToastUtil.showShort("请输入消息");
				break;
			}
			if (mFlag_Activity == 0) {
				if (StringUtils.isTextEmpty(remote)) {
					ToastUtil.showShort("请选择联系人或输入号码");
					break;
				} else {
					receiver = remote;
				}
			}
			getPK();
			break;
		case R.id.msg_edtMsg:
			iv_face.setBackgroundResource(R.drawable.gh_add);
			rl_More.setVisibility(View.GONE);
			rl_Face.setVisibility(View.GONE);
			break;
		case R.id.msg_ibPicture:
			if (!LanremexActivity.getInstance().ifSDCardAvailable()) {
				ToastUtil.showShort(R.string.operation_denied_SD_card_not_available);
				break;
			}
			selectPicture();
			break;
		case R.id.msg_ibCamera:
			if (!LanremexActivity.getInstance().ifSDCardAvailable()) {
				ToastUtil.showShort(R.string.operation_denied_SD_card_not_available);
				break;
			}
			selectCamera();
			break;
		case R.id.msg_ibFile:
			if (!LanremexActivity.getInstance().ifSDCardAvailable()) {
				ToastUtil.showShort(R.string.operation_denied_SD_card_not_available);
				break;
			}
			selectFile();
			break;
		// Each popup row sets the message type and icon colour and closes the popup: grey for
		// normal, yellow for a 10 second burn and red for 30 seconds.
		case R.id.ll_msg_default:
			iv_msg_type.setImageDrawable(getResources().getDrawable(R.drawable.delete_after_read_grey));
			msg_type = 0;
			burn_duration_popup.dismiss();
			break;
		case R.id.ll_msg_burn_after_10:
			iv_msg_type.setImageDrawable(getResources().getDrawable(R.drawable.delete_after_read_yellow));
			msg_type = 1;
			duration = 10;
			burn_duration_popup.dismiss();
			break;
		case R.id.ll_msg_burn_after_30:
			iv_msg_type.setImageDrawable(getResources().getDrawable(R.drawable.delete_after_read_red));
			msg_type = 1;
			duration = 30;
			burn_duration_popup.dismiss();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {      
		int id = v.getId(); 
		switch (id) {
		case R.id.msg_edtMsg:
			if (hasFocus) {
				iv_face.setBackgroundResource(R.drawable.gh_add);
				rl_More.setVisibility(View.GONE);
				rl_Face.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	public void deleteMessages() {
		if(map != null && !map.isEmpty()){
			mappingList = new ArrayList<Map.Entry<Integer,Boolean>>(map.entrySet());
			// Delete from the highest position down so earlier indices stay valid
			Collections.sort(mappingList, new Comparator<Map.Entry<Integer,Boolean>>(){   
				public int compare(Entry<Integer, Boolean> entry1, Entry<Integer, Boolean> entry2) {
					return -(entry1.getKey().compareTo(entry2.getKey()));            
				}  
			});
			// For example, selected positions {2, 5} are deleted as 5 and then 2. After position 5
			// is removed, position 2 still points at the same message.
			for (Map.Entry<Integer, Boolean> entry : mappingList) {
				Integer position = entry.getKey(); 
				int id = chatHistory.get(position).getId();
				deleteMessage(id, position);
			}
			ToastUtil.showShort("删除成功");
			// Leaves edit mode, which also clears map, so the old positions cannot be reused.
			changeUIState();
			mappingList.clear();
			mappingList = null;
			System.gc();
		} else {
			ToastUtil.showShort("请选择删除项");
		}
	}

	/**
	 * Toggles edit mode. Entering it turns refresh off, shows cancel and delete, and disables call
	 * and contact. Leaving it restores those and clears the selection.
	 */
	public void changeUIState() {
		if (adapter.getEditStatus()) {
			adapter.setEditStatus(false);
			map.clear();
			lv_messages.setDividerHeight(0);
			lv_messages.setIsRefreshable(true);
			tv_cancel.setVisibility(View.GONE);
			iv_delete.setVisibility(View.GONE);
			iv_back.setVisibility(View.VISIBLE);
			tv_edit_msg.setVisibility(View.VISIBLE);
			btn_chat_call.setEnabled(true);
			btn_chat_contact.setEnabled(true);
		} else {
			adapter.setEditStatus(true);
			lv_messages.setDividerHeight(1);
			lv_messages.setIsRefreshable(false);
			iv_back.setVisibility(View.GONE);
			tv_edit_msg.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.VISIBLE);
			iv_delete.setVisibility(View.VISIBLE);
			btn_chat_call.setEnabled(false);
			btn_chat_contact.setEnabled(false);
		}
		
		// When the history is empty the edit button stays hidden.
		if (chatHistory.isEmpty()) {
			tv_edit_msg.setVisibility(View.GONE);
		} else {
			adapter.updateView(chatHistory);
		}
	}

	/**
	 * Without a saved contact the bare receiver number serves as both the name and the number.
	 */
	private void call() {
		String name = null;
		String number = null;
		if (contact == null) {
			name = receiver;
			number = receiver;
		} else {
			name = contact.getDisplayName();
			number = contact.getNumber();
		}
		LanremexCryptoCall.getInstance().makeCall(new Lanremex.LanremexAddressType(name, number));
	}

	/**
	 * Without a contact, the editor opens with the number filled in, and its result comes back as
	 * ADD_CONTACT to reloadContact. With a contact, the viewer opens.
	 */
	private void showOrAddContact() {
		if (contact == null) {
			Intent intent = new Intent(LanremexChatActivity.this, LanremexContactEditor.class);
			intent.putExtra("type", 0);
			intent.putExtra("number", receiver);
			startActivityForResult(intent, ADD_CONTACT);
		} else {
			Intent intent = new Intent(LanremexChatActivity.this,LanremexContactViewer.class);
			intent.putExtra("contact", contact);
			startActivity(intent);
		}
	}
	
	/** 表情面板：每页 21 个表情（7 列 3 行），点选的表情代码以图片插入输入框；viewPoints 标出当前页 */
	private void initFacePanel() {
		final List<String> codes = FaceConversionUtil.getInstance().getFaceCodes(this);
		final List<View> pages = new ArrayList<View>();
		final LinearLayout points = (LinearLayout) findViewById(R.id.viewPoints);
		// For example, 45 codes give pages [0,21), [21,42) and [42,45), so three grids and three
		// indicator dots, with the first dot focused.
		for (int i = 0; i < codes.size(); i += 21) {
			final List<String> page = codes.subList(i, Math.min(i + 21, codes.size()));
			GridView grid = new GridView(this);
			grid.setNumColumns(7);
			grid.setAdapter(new ArrayAdapter<String>(this, R.layout.item_face, page) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_face, parent, false);
					((ImageView) v.findViewById(R.id.item_iv_face)).setImageResource(FaceConversionUtil.getInstance().getFaceResId(getContext(), page.get(position)));
					return v;
				}
			});
			grid.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getSelectionStart is -1 when the field has no cursor, so Math.max inserts at
					// 0 in that case.
					et_msg.getText().insert(Math.max(et_msg.getSelectionStart(), 0),
							FaceConversionUtil.getInstance().getExpressionString(LanremexChatActivity.this, page.get(position), false));
				}
			});
			pages.add(grid);
			ImageView point = new ImageView(this);
			point.setPadding(4, 0, 4, 0);
			point.setImageResource(i == 0 ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused);
			points.addView(point);
		}
		ViewPager vp = (ViewPager) findViewById(R.id.vp_contains);
		vp.setAdapter(new PagerAdapter() {
			public int getCount() {
				return pages.size();
			}
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			// Pages are built in advance, so instantiating only attaches the existing grid and
			// destroying only detaches it.
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				for (int i = 0; i < points.getChildCount(); i++)
					((ImageView) points.getChildAt(i)).setImageResource(i == position ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused);
			}
		});
	}

	/**
	 * The popup is built once, with its rows wired to onClick. Later calls toggle it between shown
	 * and dismissed.
	 */
	private void popUpBurnDurationWindow() {
		if (burn_duration_popup == null) {
			burn_duration_popup = new PopupWindow(this);
			View view = LayoutInflater.from(this).inflate(R.layout.layout_choose_survival_time_dialog, null, false);
			burn_duration_popup.setContentView(view);
			burn_duration_popup.setWidth(LayoutParams.WRAP_CONTENT);
			burn_duration_popup.setHeight(LayoutParams.WRAP_CONTENT);
			burn_duration_popup.setOutsideTouchable(true);
			LinearLayout ll_msg_default = (LinearLayout) view.findViewById(R.id.ll_msg_default);
			LinearLayout ll_msg_burn_after_10 = (LinearLayout) view.findViewById(R.id.ll_msg_burn_after_10);
			LinearLayout ll_msg_burn_after_30 = (LinearLayout) view.findViewById(R.id.ll_msg_burn_after_30);
			ll_msg_default.setOnClickListener(this);
			ll_msg_burn_after_10.setOnClickListener(this);
			ll_msg_burn_after_30.setOnClickListener(this);
			showBurnDurationWindow();
		} else {
			if (burn_duration_popup.isShowing()) {
				burn_duration_popup.dismiss();
			} else {
				showBurnDurationWindow();
				
			}
		}
	}
	
	/**
	 * The y offset is measured up from the bottom. For example, a 400 px keyboard plus a 120 px
	 * input bar places the popup 520 px up, just above the bar.
	 */
	private void showBurnDurationWindow() {
		burn_duration_popup.showAtLocation(rl_input_bar, 
				Gravity.BOTTOM | Gravity.LEFT, 
				0, 
				soft_input_height + rl_input_bar.getHeight());
	}


	/**
	 * Keeps the text from before each edit, so an edit that goes over the limit can be reverted.
	 */
	private TextWatcher watcher = new TextWatcher() {
		
		private String msgBeforeInput;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			msgBeforeInput = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// On overflow the text from before this edit is restored with its expression images
			// and the cursor moves to its end. setText calls the watcher again.
			if (s.length() > MESSAGE_MAX_LENGTH) {
				Spanned text = FaceConversionUtil.getInstance().getExpressionString(instance, msgBeforeInput , false);
				et_msg.setText(text);
				et_msg.setSelection(text.length());
				ToastUtil.showShort("输入的消息不得超过80个字符");
			}
		}
	};
	
	/**
	 * Sends the local username as initiator and getRemoteContact as responder to key/getpk.do. If
	 * verifyPK cannot be found, the exception is only printed and no send follows.
	 */
	private void getPK() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair initiatorPair = new BasicNameValuePair("initiator",CacheUtils.getUsername());
		BasicNameValuePair responderPair = new BasicNameValuePair("responder",getRemoteContact());

		params.add(initiatorPair);
		params.add(responderPair);

		// The result is delivered to verifyPK via reflection
		Method m;
		try {
			m = getClass().getDeclaredMethod("verifyPK", JSONObject.class);
			KeyUtils.handleHttpsResult(this,m, "key/getpk.do", params);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every outcome is posted to mHandler, so the UI work runs on the main thread whichever thread
	 * calls this. A result that is neither "failed" nor "success" leaves what at 0, and the
	 * handler's default case ignores it.
	 */
	public void verifyPK(JSONObject json) {
		Message msg = Message.obtain();
		if(json == null) {
			msg.what = 16;
			mHandler.sendMessage(msg);
		} else {
			try {
				String result = json.getString("result");
				if(result.equals("failed")) {
					String reason = json.getString("reason");
					if (reason.equals("params_error")) {
						msg.what = 20;
					} else if (reason.equals("wrong_id")) {
						msg.what = 21;
					} else {
						msg.what = 22;
					}
				}

				if(result.equals("success")) {
					JSONObject data = json.getJSONObject("data");
					String pkR = data.getString("pkR");
					String vR = data.getString("vR");
					// The remote contact's pkR and vR must pass KeyUtils.verifyPK before the
					// decoded bytes are sent on to case 17.
					if(KeyUtils.verifyPK(getRemoteContact(),pkR,vR)){
						msg.what = 17;
						msg.obj = CryptoUtil.base64Decoder(pkR.getBytes());
					} else {
						msg.what = 18;
					}
				}
			} catch (JSONException e) {
				msg.what = 19;
				e.printStackTrace();
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Chooses its branch from the arguments: non-empty text, bytes together with a URL for an
	 * image, or a URL alone for a file. It needs a core object and a reachable network. Otherwise
	 * it only shows a toast and sends nothing.
	 */
	private void sendMessage(String msg, byte[] bytes, String url, byte[] pk) {
		boolean isNetworkReachable = false;
		if (lc == null) {
			isNetworkReachable = false;
		} else {
			isNetworkReachable = lc.isNetworkReachable();
		}
		sipUri = getSipUri();
		chatRoom = lc == null ? null : lc.getOrCreateChatRoom(sipUri);
		if (chatRoom != null && isNetworkReachable) {	
			if (!StringUtils.isTextEmpty(msg)) {
				// Clears the input and stores and shows the row before sending, so that cm refers
				// to this row when the state callback arrives.
				et_msg.setText("");
				handleTextMessage(msg);
				mSendingMsg = true;
				byte[] byte_msg = msg.getBytes(Charset.forName("GBK"));
				LanremexChatMessage chatMessage = chatRoom.createLanremexChatMessage(byte_msg);
				chatRoom.sendMessage(chatMessage, this,pk,msg_type,burnMode,duration);	
			} else if (bytes != null && bytes.length != 0 && url != null && url.length() != 0) {
				handleImageMessage(bytes, url);
				mSendingMsg = true;
				// Picture and file messages carry an empty body and point to the uploaded content
				// through the external body URL.
				LanremexChatMessage chatMessage = chatRoom.createLanremexChatMessage("");
				chatMessage.setExternalBodyUrl(url);
				chatRoom.sendMessage(chatMessage, this);
			} else if (url != null && url.length() != 0) {
				handleFileMessage(url);
				mSendingMsg = true;
				LanremexChatMessage chatMessage = chatRoom.createLanremexChatMessage("");
				chatMessage.setExternalBodyUrl(url);
				chatRoom.sendMessage(chatMessage, this);
			} else {
				ToastUtil.showShort("发送消息错误");
			}
		} else {
			ToastUtil.showShort("请查看网络状态");
		}
		
	}
	
	private String getSipUri(){
		return contact != null ? (contact.getNumber() + "@" + PreferencesUtil.getDomain())
    			: (receiver + "@" + PreferencesUtil.getDomain());
	}
	
	/**
	 * Stamps the stored row with the current time and status 2, reloads it into cm and removes its
	 * old list row. Text resends continue through getPK and case 17, which re-add the row.
	 * Pictures and files are sent at once and appended at the end.
	 */
	private void sendMessageAgain(int id, int position) {
		boolean isNetworkReachable = false;
		if (lc == null) {
			isNetworkReachable = false;
		} else {
			isNetworkReachable = lc.isNetworkReachable();
		}
		sipUri = getSipUri();
		chatRoom = lc == null ? null : lc.getOrCreateChatRoom(sipUri);
		if (chatRoom != null && isNetworkReachable) {	
			long time = System.currentTimeMillis();

			ContactDataBase.getInstance().updateTimeAndStatus(id, time, 2);
			ChatMessage cm_resend = ContactDataBase.getInstance().getChatMessageById(id);
			cm = cm_resend;
			chatHistory.remove(position);
			if (cm_resend.isDeleteAfterReadTextType()) {
				time_message = CacheUtils.getTimingMsg(id);
				if (time_message == null) {
					ToastUtil.showShort("该消息已被删除");
				} else {
					time_message.getChatMessage().setTimestamp(String.valueOf(time));
					time_message.getChatMessage().setStatus(2);
					getPK();
				}
			} else if (cm_resend.isTextType()) {
				getPK();
			} else if (cm_resend.isPictureType()) {
				mSendingMsg = true;
				LanremexChatMessage chatMessage = chatRoom.createLanremexChatMessage("");
				chatMessage.setExternalBodyUrl(cm_resend.getUrl());
				chatRoom.sendMessage(chatMessage, this);
				addToChatHistory(cm_resend);
				freshData();				
			} else if (cm_resend.isFileType()) {
				mSendingMsg = true;
				LanremexChatMessage chatMessage = chatRoom.createLanremexChatMessage("");
				chatMessage.setExternalBodyUrl(cm_resend.getUrl());
				chatRoom.sendMessage(chatMessage, this);
				addToChatHistory(cm_resend);
				freshData();				
			} else {
				ToastUtil.showShort("发送消息错误");
			}
		} else {
			ToastUtil.showShort("网络状态或发送出现错误");
		}
	}

	/**
	 * A normal text is stored with its body in the database. A delete-after-read text is stored
	 * with an empty body, and the text, with newlines removed, lives only in a TimingMessage
	 * cached under the new row id with the chosen duration. On success the row becomes cm and the
	 * list and messages fragment are refreshed.
	 */
	private void handleTextMessage(String msg) {
		if (LanremexActivity.isInstanciated()) {
			ChatMessage chatmsg;
			if (contact != null) {
				if (msg_type == 0) {
					chatmsg = ContactDataBase.getInstance().saveChatMessage(currentUsername, contact.getNumber(), 
							1, 2, msg_type, msg, "", "", System.currentTimeMillis());
				} else {
					long time = System.currentTimeMillis();
					chatmsg = ContactDataBase.getInstance().saveChatMessage(currentUsername, contact.getNumber(), 1, 2, msg_type,
							"", "", "", time);
					if (chatmsg != null) {
						ChatMessage msg_cache = new ChatMessage(currentUsername, contact.getNumber(), chatmsg.getId(), StringUtils.deleteStrNewLine(msg), "", "", String.valueOf(time), false, true, 2, msg_type);
						CacheUtils.addToTimingMsgCache(chatmsg.getId(), new TimingMessage(msg_cache, new Timer(), duration));
					}
				}
			} else {
				if (msg_type == 0) {
					chatmsg = ContactDataBase.getInstance().saveChatMessage(currentUsername, receiver, 1,
							2, msg_type, msg, "", "", System.currentTimeMillis());
				} else {
					long time = System.currentTimeMillis();
					chatmsg = ContactDataBase.getInstance().saveChatMessage(currentUsername, receiver, 1, 2, msg_type, "", "", "", time);
					if (chatmsg != null) {
						ChatMessage msg_cache = new ChatMessage(currentUsername, receiver, chatmsg.getId(), StringUtils.deleteStrNewLine(msg), "", "", String.valueOf(time), false, true, 2, msg_type);
						CacheUtils.addToTimingMsgCache(chatmsg.getId(),  new TimingMessage(msg_cache, new Timer(), duration));
					}
				}
			}
			if (chatmsg == null) {
				ToastUtil.showShort("发送消息出现错误");
			} else {
				cm = chatmsg;
				addToChatHistory(chatmsg);
				freshData();
				lv_messages.setSelection(chatHistory.size() - 1);
				updateMsgFragmentMap();
			}

		}
	}

	private void handleImageMessage(byte[] bytes, String url) {
		ChatMessage chatmsg = null;
		if (LanremexActivity.isInstanciated()) {
			// The local copy is named after the last path segment of the upload URL, inside the
			// send directory. If writing it fails, the method returns without a toast.
			String path = FileUtils.getMessageSendDirectoryPath() + url.substring(url.lastIndexOf("/") + 1);
			if (!CacheUtils.bytesToFile(path, bytes)) {
				return;
			}

			chatmsg = ContactDataBase.getInstance().saveChatMessage(currentUsername, getRemoteContact(), 
					1, 2, 0, "", path, url, System.currentTimeMillis());
		}

		if (chatmsg == null) {
			ToastUtil.showShort("发送消息出现错误");
		} else {
			cm = chatmsg;
			addToChatHistory(chatmsg);
			freshData();
			lv_messages.setSelection(chatHistory.size() - 1);
		}
	}

	/**
	 * File messages store only the server URL, with no local path.
	 */
	private void handleFileMessage(String url) {
		ChatMessage chatmsg = null;
		if (LanremexActivity.isInstanciated()) {
			chatmsg = ContactDataBase.getInstance().saveChatMessage(currentUsername, getRemoteContact(), 1, 
					2, 0, "", "", url, System.currentTimeMillis());
		}

		if (chatmsg == null) {
			ToastUtil.showShort("发送消息出现错误");
		} else {
			cm = chatmsg;
			addToChatHistory(chatmsg);
			freshData();
			lv_messages.setSelection(chatHistory.size() - 1);
		}
	}

	/**
	 * An older page is inserted in front of the existing rows. A null or empty page instead posts
	 * MSG_ALL_LOADED.
	 */
	public void addToChatHistory(List<ChatMessage> list) {

		if (list == null || list.size() == 0) {
			Message msg = Message.obtain();
			msg.what = MSG_ALL_LOADED;
			mHandler.sendMessage(msg);
		} else {
			chatHistory.addAll(0, list);
		}
	}
	
	public void addToChatHistory(ChatMessage chatmsg) {
		chatHistory.add(chatmsg);
	}
	
	private void copyMsgToClipboard(int id) {
		String msg = ContactDataBase.getInstance().getMsg(id);
		if (msg != null && instance != null) {
			Compatibility.copyTextToClipboard(instance, msg);
			ToastUtil.showShort(R.string.text_copied_to_clipboard);
		}
	}

	/**
	 * Runs on the main thread while the progress dialog is shown. The picture is decoded at full
	 * size and inserted into MediaStore under save_picture_name, with %s replaced by the current
	 * milliseconds. A null or empty URL from MediaStore counts as a failure.
	 */
	private void saveImage(int id) {
		if (!LanremexActivity.getInstance().ifSDCardAvailable()) {
			ToastUtil.showShort(R.string.image_saved_failed_SD_card_not_available);
		} else {
			rl_More.setVisibility(View.GONE);
			showUploadDialog(R.string.file_saving);
			String path = ContactDataBase.getInstance().getImagePath(id);
			if (path == null) {
				pDialog.cancel();
				ToastUtil.showShort(R.string.image_saved_failed);
			} else {
				Bitmap bmp = imageProcess(path, 1);
				String filename = getString(R.string.save_picture_name).replace("%s", String.valueOf(System.currentTimeMillis()));
				String url = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, filename, "");  
				if (url == null || url.length() == 0) {
					pDialog.cancel();
					ToastUtil.showShort(R.string.image_saved_failed);
				} else {
					MediaScannerConnection.scanFile(this, new String[] { url }, null, null);
					pDialog.cancel();
					ToastUtil.showShort(R.string.picture_saved_to_album);
				}
			}
		}
	}

	/**
	 * Downloads the stored URL on a worker thread into the external storage root and reports back
	 * through mHandler. A non-200 response leaves the stream null, which falls into the
	 * IOException path and shows the failure toast.
	 */
	private void saveFile(int id) {
		if (!LanremexActivity.getInstance().ifSDCardAvailable()) {
			ToastUtil.showShort(R.string.file_saved_failed_SD_card_not_available);
		} else {
			rl_More.setVisibility(View.GONE);
			showUploadDialog(R.string.file_saving);
			final String path = ContactDataBase.getInstance().getURL(id);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						InputStream is = null;
						URL realpath = new URL(path);
						HttpURLConnection conn = (HttpURLConnection) realpath.openConnection();
						conn.setDoInput(true);
						conn.setUseCaches(false);
						conn.setRequestMethod("GET");
						conn.connect();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							is = conn.getInputStream();
						} else {
							Log.i(TAG,"http response no ok");
						}
						if (is == null) {
							throw new IOException("isStream is null");
						}
						// Server file names are "<time>---<original name>"; keep the original name
						File dir = Environment.getExternalStorageDirectory();
						// getName keeps only the last path segment. If no "---" is present,
						// lastIndexOf gives -1, so the substring starts at index 2 and still ends
						// in the file name.
						String name = new File(path.substring(path.lastIndexOf("---") + 3, path.length())).getName();
						File f = new File(dir, name);
						File parent = f.getCanonicalFile().getParentFile();
						// A name that resolves outside the storage root, such as "..", whose
						// canonical parent is the root's parent, is rejected before anything is
						// written.
						if (parent == null || !parent.equals(dir.getCanonicalFile())) {
							is.close();
							throw new IOException("invalid file name: " + name);
						}
						FileOutputStream fos = new FileOutputStream(f);
						int ch = 0;
						byte[] buf = new byte[1024];
						while ((ch = is.read(buf)) != -1) {
							fos.write(buf, 0, ch);
						}
						fos.close();
						is.close();
						Message msg = Message.obtain();
						msg.what = FILE_SAVE_COMPLETED;
						if (mHandler != null) mHandler.sendMessage(msg);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						// The dialog closes and the user is told
						if (mHandler != null) mHandler.post(new Runnable() {
							@Override
							public void run() {
								pDialog.cancel();
								ToastUtil.showShort("文件保存失败");
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * position must index the same row in the current chatHistory as id. The method removes the
	 * list row, the cached image, any timing cache entry and the database row, then redraws this
	 * list and the messages fragment.
	 */
	public void deleteMessage(int id, int position){
		chatHistory.remove(position);
		String path = ContactDataBase.getInstance().getImagePath(id);
		if (!StringUtils.isTextEmpty(path)) {
			CacheUtils.removeImage(path);
		}	
		if (CacheUtils.cache_delete_after_read_msg != null && CacheUtils.cache_delete_after_read_msg.containsKey(id)) {
			CacheUtils.removeFromTimingMsgCache(id);
		} 
		ContactDataBase.getInstance().deleteFromHistory(id);
		freshData();
		updateMsgFragmentMap();
	}
	
	/**
	 * The messages fragment keeps one summary per peer, keyed by getRemoteContact. An existing
	 * entry gets the newest row of chatHistory, while an empty history or a missing entry makes
	 * the fragment reload from storage.
	 */
	private void updateMsgFragmentMap() {
		Map<String, MsgListItem> map = LanremexActivity.getInstance().getMsgFragment().getMap();
		if (map.containsKey(getRemoteContact())) {
			if (chatHistory.size() > 0) {
				map.get(getRemoteContact()).setChatMsg(chatHistory.get(chatHistory.size()-1));
			} else {
				LanremexActivity.getInstance().getMsgFragment().loadData();	
			}
		} else {
			LanremexActivity.getInstance().getMsgFragment().loadData();	
		}
		LanremexActivity.getInstance().getMsgFragment().freshView();
	}

	private void selectPicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, SELECT_PICTURE);
	}

	private void selectCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is named by the current time in the storage root. EXTRA_OUTPUT makes the camera
		// write there, and onActivityResult checks the file's length.
		tmpFile = new File(Environment.getExternalStorageDirectory(), new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
		
		startActivityForResult(intent, SELECT_CAMERA);
	}

	private void selectFile() {
		Intent intent = new Intent(instance, FileSelectActivity.class);
		startActivityForResult(intent, SELECT_FILE);
	}

	/**
	 * Results other than RESULT_OK are ignored. The camera result uses tmpFile rather than data,
	 * and every other request needs non-null data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {                
			if (requestCode == SELECT_CAMERA) {
				// An empty file means no photo was written, so it is deleted instead of previewed.
				if (tmpFile.length() <= 0) {
					tmpFile.delete();
					ToastUtil.showShort("拍照取消");
				} else {
					String filePath = tmpFile.getAbsolutePath();
					
					imagePreview(filePath);
				}
			} else {
				if (data == null) return;
				if (requestCode == SELECT_PICTURE) {
					if (data.getData() != null) {
						String filePath = getRealPathFromURI(data.getData());
						System.out.println("filePath= " + filePath);
						if (filePath != null) {
							imagePreview(filePath);
						} else {
							ToastUtil.showShort("无法加载图片");
						}
						
					} else {
						Log.i(TAG, "filePath=null");
						ToastUtil.showShort("无法加载图片");
					}
				} else if (requestCode == SELECT_FILE) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String filePath = bundle.getString("filepath");
						System.out.println("filePath= " + filePath);
						if (filePath != null) {
							uploadAndSendFile(filePath);
						} else {
							Log.i("upload_file", "filePath=null");
							ToastUtil.showShort("无法获取该文件");
						}
					} else {
						ToastUtil.showShort("无法获取该文件");
					}
				} else if (requestCode == ADD_CONTACT) {
					// -1 is used when the editor returns no id.
					int idOfAddedContact = data.getIntExtra("idOfAddedContact", -1);
					reloadContact(idOfAddedContact);
				}
			}                        
		} 

	}
	
	/**
	 * Swaps in the newly saved contact and uses its number as receiver before redrawing in
	 * conversation mode.
	 */
	private void reloadContact(int id) {
		contact = ContactDataBase.getInstance().getContactById(id);
		receiver = contact.getNumber();
		updateUI();
	}

	/**
	 * Reads the whole image into memory on the worker, because after upload the bytes become the
	 * local copy in handleImageMessage. Once the upload call returns, any camera tmpFile is
	 * deleted.
	 */
	private void uploadAndSendImage(final String filePath) {
		rl_More.setVisibility(View.GONE);
		showUploadDialog(R.string.file_uploading);
		uploadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (!uploadThread.isInterrupted()) {
					byte[] bytes = CacheUtils.fileToBytes(filePath);
					uploadImageOrFile(true, filePath, bytes);
					if (tmpFile != null) {
						tmpFile.delete();		
					}
				}			
			}
		});
		uploadThread.start();
	}

	private void uploadAndSendFile(final String filePath) {
		rl_More.setVisibility(View.GONE);
		showUploadDialog(R.string.file_uploading);
		uploadThread= new Thread(new Runnable() {
			
			@Override
			public void run() {
				uploadImageOrFile(false, filePath, null);
			}
		});
		uploadThread.start();
	}


	/**
	 * A new dialog replaces pDialog on each upload or save, and the handler's result cases cancel
	 * it.
	 */
	private void showUploadDialog(int resId) {
		pDialog = new ProgressDialog(instance);
		pDialog.setTitle(getString(resId));
		pDialog.setMessage(getString(R.string.soft_update_wait));
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();
	}
	
	private void showSendingDialog(String msg) {
		if (pDialog == null) {
			pDialog = new ProgressDialog(instance); 
		}
		pDialog.setMessage(msg);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();
	}

	/**
	 * The server name is the local file name prefixed with a timestamp and "---". For example,
	 * /sdcard/a.jpg becomes T---a.jpg, and the URL is the image or file server path plus
	 * "/T---a.jpg". That URL is built here rather than read from the response, and saveFile later
	 * strips the prefix at "---".
	 */
	private void uploadImageOrFile(final boolean isImage, String filePath, final byte[] bytes) {
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1,filePath.length());
		fileName = time + "---" + fileName;

		String serverpath;
		if (isImage) {
			serverpath = LanremexActivity.getInstance().getServerPicturePath();
		} else {
			serverpath = LanremexActivity.getInstance().getServerFilePath();
		}
		final String url = serverpath + "/" + fileName;
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams param = new RequestParams();
		try {
			param.put("time", time);
			param.put(isImage ? "type_picture" : "type_file", new File(filePath));
			httpClient.post(LanremexActivity.getInstance().getServerUploadPath(), param, new AsyncHttpResponseHandler(){

				public void onStart() {
					super.onStart();
				}

				public void onSuccess(String content) {
					super.onSuccess(content);
					// mHandler is null once the screen is gone: the result then has no screen to reach
					Log.i(TAG, "picture or file upload succeed: "+content);
					// A body of exactly "failure" counts as a failed upload even though the HTTP
					// call succeeded.
					if (content.equals("failure")) {
						Message msg = Message.obtain();
						msg.what = isImage ? IMAGE_UPLOAD_FAILED : FILE_UPLOAD_FAILED;
						if (mHandler != null) mHandler.sendMessage(msg);
					} else if (!uploadThread.isInterrupted()) {
						Message msg = Message.obtain();
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						if (isImage) {
							bundle.putByteArray("bytes", bytes);
						}
						msg.setData(bundle);
						msg.what = isImage ? IMAGE_UPLOAD_COMPLETED : FILE_UPLOAD_COMPLETED;
						if (mHandler != null) mHandler.sendMessage(msg);
					}
				}

				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					Log.i(TAG, "picture or file upload failed: "+ content);
					if (!uploadThread.isInterrupted()) {
						Message msg = Message.obtain();
						msg.what = isImage ? IMAGE_UPLOAD_FAILED : FILE_UPLOAD_FAILED;
						if (mHandler != null) mHandler.sendMessage(msg);
					}
				}

			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.i(TAG, "上传文件不存在");
			if (mHandler != null) mHandler.sendEmptyMessage(isImage ? IMAGE_UPLOAD_FAILED : FILE_UPLOAD_FAILED);
		} 
	}

	/**
	 * loadInBackground runs synchronously on the calling thread. The path comes from the DATA
	 * column of the first row, and it is null when the query returns no rows or no cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		String path = null;
		if(cursor != null &&  cursor.moveToFirst()){
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			path = cursor.getString(column_index);
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return path;
	}

	/**
	 * Decodes the picture at full size for a confirm dialog. Cancel deletes a pending camera file,
	 * and OK starts the upload and send.
	 */
	public void imagePreview(final String filePath) {
		image_preview_layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lanremex_image_preview, null);
		imagePreview = (ImageView) image_preview_layout.findViewById(R.id.iv_image_preview);
		Bitmap bmp = imageProcess(filePath, 1);
		imagePreview.setImageBitmap(bmp);
		dialog_preview_image = new AlertDialog.Builder(this).setTitle("确定发送本图片？").setView(image_preview_layout)
        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
     	        public void onClick(DialogInterface dialog, int whichButton) {
     	        	dialog_preview_image.dismiss();
     	        	dialog_preview_image = null;
     	        	if (tmpFile != null && tmpFile.exists()) {
     	        		tmpFile.delete();
     	        	}
     	        }
        	})
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	 @Override
        	 public void onClick(DialogInterface dialog, int which) {
        		 dialog_preview_image = null;
        		 uploadAndSendImage(filePath);
        	 	}
        	 })
         .create();
		dialog_preview_image.show();
	}
	
	/**
	 * Buffers the whole response body in memory. An I/O or protocol error is printed and null is
	 * returned.
	 */
	public static byte[] downloadImage(String path) {
		byte[] img = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(path);
		HttpResponse response;
		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			if (is == null) {
				throw new RuntimeException("isStream is null");
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int ch = 0;
			byte[] buf = new byte[1024];
			while ((ch = is.read(buf)) != -1) {
				baos.write(buf, 0, ch);
			}
			baos.close();
			is.close();
			img = baos.toByteArray();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * inSampleSize scales the decode, so a zoomSize of 2 halves width and height. Because
	 * inJustDecodeBounds is false again before decoding, a full bitmap is returned, or null when
	 * the file cannot be opened.
	 */
	public static Bitmap imageProcess(String path, int zoomSize) {
		Bitmap bmp = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			options.inSampleSize = zoomSize;
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeStream(fis, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		try {
			if (fis != null) {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Acts only when this chat class is the top activity of the task and the sender is the current
	 * peer. It then marks that conversation read, appends the stored row with the given id, and
	 * posts the UI refresh to the main thread.
	 */
	@Override
	public void onMessageReceived(LanremexAddress from, LanremexChatMessage message, int id) {

		Log.i(TAG, "onMessageReceived: message= " + message.getText() + "from= " + from.getUserName());
		Log.i(TAG, "onMessageReceived: url= " + message.getExternalBodyUrl());
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
		ComponentName topComponent = am.getRunningTasks(1).get(0).topActivity;
	    if (topComponent.getClassName().equals("org.lanremex.LanremexChatActivity")){

	        if(from.getUserName().equals(getRemoteContact())){
				ContactDataBase.getInstance().updateIfRead(from.getUserName(),currentUsername);
				ChatMessage chatmsg = ContactDataBase.getInstance().getChatMessageById(id);
				addToChatHistory(chatmsg);
				mHandler.post(refreshRunnable);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						updateMsgFragmentMap();
					}
				});	
	        }
	    }
	}

	/**
	 * Ignored while LanremexActivity is missing or no message is pending in cm. Delivered stores
	 * status 1 and NotDelivered status 0, both in the database and, for delete-after-read texts,
	 * in the cached timing copy. Either result clears mSendingMsg, and cm is released before the
	 * refresh.
	 */
	@Override
	public void onLanremexChatMessageStateChanged(LanremexChatMessage msg, State state) {
		if (!LanremexActivity.isInstanciated()) {
			System.out.println("LanremexActivity null");
		} else {
			if (cm != null) {	
				if (state == State.NotDelivered) {
					mSendingMsg = false;
					cm.setStatus(0);
					ContactDataBase.getInstance().updateIsSent(cm.getId(), false);
					if (cm.isDeleteAfterReadTextType()) {
						CacheUtils.getTimingMsg(cm.getId()).getChatMessage().setStatus(0);
					}
				} else if (state == State.Delivered) {
					mSendingMsg = false;
					cm.setStatus(1);
					ContactDataBase.getInstance().updateIsSent(cm.getId(), true);
					if (cm.isDeleteAfterReadTextType()) {
						CacheUtils.getTimingMsg(cm.getId()).getChatMessage().setStatus(1);
					}
				}
				cm = null;

				mHandler.post(refreshRunnable);
			}
		}
	}

	/**
	 * Redraws the list and scrolls to the newest row. It is posted so that it runs on the main
	 * thread.
	 */
	Runnable refreshRunnable = new Runnable() {

		public void run() {
			freshData();
			if (chatHistory.size() != 0) {
				lv_messages.setSelection(chatHistory.size() - 1);
			}
		}
	};
	
	/**
	 * The edit button shows only when there are rows and edit mode is off. The adapter is rebound
	 * to the current list in every case.
	 */
	public void freshData() {
		if (chatHistory != null && !chatHistory.isEmpty() && !adapter.getEditStatus()) {
			tv_edit_msg.setVisibility(View.VISIBLE);
		} else {
			tv_edit_msg.setVisibility(View.GONE);
		}
		adapter.updateView(chatHistory);
	}
}
