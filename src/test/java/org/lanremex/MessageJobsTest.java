/*
 * Drives the chat screens end to end through AppDriver: a fresh account registers, and the peer
 * number is set up before each test. Outgoing messages are typed and sent through the real views.
 * Incoming ones are pushed into the engine with receiveChatMessage, or into the manager with
 * messageReceived for URL bodies. The helpers share one convention: the chat list has a header at
 * adapter position 0, so message n sits at position n and the count is n + 1. Every wait goes
 * through driver.until or driver.settle so posted work and background uploads finish before
 * assertions read views, toasts, notifications or the database.
 */
package org.lanremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.lanremex.core.LanremexChatMessage;
import org.lanremex.core.LanremexChatRoom;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Encrypted messages between the registered user (ME) and a second account (PEER) on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageJobsTest {
	/**
	 * The peer's number and the SIP URI the engine is handed as sender when a test plays an
	 * incoming message from it.
	 */
	private static final String PEER = "13900139000", PEER_SIP = "sip:" + PEER + "@127.0.0.1";
	/**
	 * JUnit builds a new test object per test, so each one takes the next value: the first gets ME
	 * "13800138000", the third "13800138002".
	 */
	private static int users;
	@Rule
	public final TestName test = new TestName();
	private AppDriver driver;
	private Activity main;
	/** A new user each test: the server of this JVM keeps the accounts of the tests before. */
	private final String ME = "1380013800" + users++;

	@Before
	public void setUp() throws Exception {
		// One driver per test method, named after it, e.g. "msgs-sendTextAndItsRefusals".
		driver = new AppDriver("msgs-" + test.getMethodName());
		// Set before registering so every later step that writes to or reads from the external
		// storage directory sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = driver.register(ME, "abcd1234");
		AppDriver.peer(PEER);
	}

	@After
	public void tearDown() {
		driver.close();
	}

	/**
	 * Page 1 of the main pager is the conversation list; the 200 ms settle lets it lay out, so
	 * getChildAt on the result returns rows.
	 */
	private ListView conversations() {
		((ViewPager) main.findViewById(R.id.vPager)).setCurrentItem(1);
		driver.settle(200);
		return main.findViewById(R.id.lv_msg);
	}

	/** Messages tab, new message, the peer's number: the chat screen before the first send. */
	private LanremexChatActivity newMessageToPeer() throws Exception {
		conversations();
		driver.view(R.id.msg_title_new_message).performClick();
		// until hands back the top activity once the condition holds, which is why the cast is
		// sound.
		LanremexChatActivity chat = (LanremexChatActivity) driver.until(() -> driver.top() instanceof LanremexChatActivity);
		// The recipient is filled last, so callers can clear or change it to test the refusals.
		type(R.id.et_add_contact, PEER);
		return chat;
	}

	private void type(int id, CharSequence text) {
		driver.<EditText>view(id).setText(text);
	}

	/**
	 * Resetting first keeps a toast from an earlier step from satisfying the wait.
	 */
	private String clickForToast(int id) throws Exception {
		ShadowToast.reset();
		driver.view(id).performClick();
		driver.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Sends the input and waits for its bubble: the list then holds n messages (the header row aside). */
	private ChatMessage send(LanremexChatActivity chat, int n) throws Exception {
		driver.view(R.id.msg_btnSend).performClick();
		return lastMessage(chat, n);
	}

	private ChatMessage lastMessage(LanremexChatActivity chat, int n) throws Exception {
		ListView list = chat.findViewById(R.id.chat_listview);
		// Waits for n messages plus the header: with n = 3 the count must reach 4 and item 3 is
		// returned.
		driver.until(() -> list.getAdapter().getCount() == n + 1);
		// The count can change before the rows are laid out; the settle lets row() find children
		// for the new items.
		driver.settle(300);
		return (ChatMessage) list.getAdapter().getItem(n);
	}

	private View row(LanremexChatActivity chat, int index) {
		ListView list = chat.findViewById(R.id.chat_listview);
		// Children exist only for visible rows, so the header offset is added and the first
		// visible position taken away: message 24 with position 20 first on screen is child 5. The
		// row must be on screen, or null comes back.
		return list.getChildAt(index + 1 - list.getFirstVisiblePosition());
	}

	/** The bubble (rl_msg, whose id the adapter replaces with the message's id). */
	private View bubble(View row) {
		return (View) row.findViewById(R.id.tv_msg).getParent();
	}

	private LanremexChatActivity openConversation(int position) throws Exception {
		ListView lv = conversations();
		// The position doubles as the row id, as these lists are clicked throughout the tests.
		lv.performItemClick(lv.getChildAt(position), position, position);
		return (LanremexChatActivity) driver.until(() -> driver.top() instanceof LanremexChatActivity);
	}

	private void receive(String text, int type, int burn) {
		// The engine receives the text as GBK bytes; type and burn pass through unchanged, with
		// type 1 and burn 10 giving a ten-second burn message in the tests below.
		LanremexManager.getLc().receiveChatMessage(PEER_SIP, text.getBytes(Charset.forName("GBK")), type, burn);
	}

	/** The peer sends a picture or file it uploaded: the engine hands the app a message with the external body URL. */
	private void receiveUrl(String url) {
		LanremexChatRoom room = LanremexManager.getLc().getOrCreateChatRoom(PEER_SIP);
		LanremexChatMessage m = room.createLanremexChatMessage("");
		m.setExternalBodyUrl(url);
		// Goes straight to the manager's messageReceived with an empty text and only the URL set,
		// so the app must take the message kind from the URL.
		LanremexManager.getInstance().messageReceived(LanremexManager.getLc(), room, m);
	}

	@Test
	public void sendTextAndItsRefusals() throws Exception {
		LanremexChatActivity chat = newMessageToPeer();
		// With both fields empty, the empty-message refusal comes first: the message is checked
		// before the recipient.
		type(R.id.et_add_contact, "");
		assertEquals("请输入消息", clickForToast(R.id.msg_btnSend));
		type(R.id.msg_edtMsg, "你好");
		assertEquals("请选择联系人或输入号码", clickForToast(R.id.msg_btnSend));
		type(R.id.et_add_contact, "13700137000");
		// A number the server does not know is refused at send time, not while typing.
		assertEquals("该号码不存在", clickForToast(R.id.msg_btnSend));
		ShadowToast.reset();
		// 81 characters, one over the limit: the toast appears on typing alone, with no click, and
		// the field keeps the earlier text, as the next assertion shows.
		type(R.id.msg_edtMsg, new String(new char[81]).replace('\0', 'a'));
		driver.settle(100);
		assertEquals("输入的消息不得超过80个字符", ShadowToast.getTextOfLatestToast());
		assertEquals("你好", driver.<EditText>view(R.id.msg_edtMsg).getText().toString());

		type(R.id.et_add_contact, PEER);
		ChatMessage sent = send(chat, 1);
		assertEquals("你好", sent.getMessage());
		// Status 1 is a delivered message, the state in which neither the spinner nor the resend
		// tip shows; messageTypeAndStateRules saves 1 for delivered, 2 for sending and 0 for
		// failed.
		assertEquals(1, sent.getStatus());
		View bubble = row(chat, 0);
		assertEquals("你好", ((TextView) bubble.findViewById(R.id.tv_msg)).getText().toString());
		assertFalse(bubble.findViewById(R.id.pbar_send_msg).isShown());
		assertFalse(bubble.findViewById(R.id.tv_send_again).isShown());
		assertEquals(PEER, ((TextView) chat.findViewById(R.id.chat_txtName)).getText().toString());
		driver.screenshot(chat);

		driver.back();
		View item = conversations().getChildAt(0);
		assertEquals(PEER, ((TextView) item.findViewById(R.id.tv_msg_number)).getText().toString());
		assertEquals("你好", ((TextView) item.findViewById(R.id.tv_msg_details)).getText().toString());
		// The conversation row must use the same formatter and MSG_LIST flag as the chat, on the
		// sent message's timestamp.
		assertEquals(TimeUtils.getTimeFormat(sent.getTimestamp(), TimeUtils.FormatFlag.MSG_LIST),
				((TextView) item.findViewById(R.id.tv_msg_time)).getText().toString());
		driver.screenshot(main);
	}

	@Test
	public void burnAfterReadingTenSeconds() throws Exception {
		LanremexChatActivity chat = newMessageToPeer();
		driver.view(R.id.msg_delete_after_read_icon).performClick();
		// The burn icon opens a popup window on the application; the ten-second entry is clicked
		// in its content view.
		shadowOf(driver.app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_msg_burn_after_10).performClick();
		type(R.id.msg_edtMsg, "阅后即焚");
		ChatMessage sent = send(chat, 1);
		assertTrue(sent.isDeleteAfterReadTextType());
		// The countdown tip is refreshed over time, so the test waits for its suffix instead of
		// reading it at once.
		driver.until(() -> ((TextView) row(chat, 0).findViewById(R.id.tv_tip)).getText().toString().endsWith("秒后销毁"));
		View bubble = row(chat, 0);
		assertTrue(bubble.findViewById(R.id.iv_picture).isShown());
		assertFalse(bubble.findViewById(R.id.tv_msg).isShown());
		driver.screenshot(chat);
		// Tapping the hidden content shows the text in a dialog; once the countdown ends the list
		// holds only its header, the dialog is dismissed and the row is gone from the database.
		bubble.findViewById(R.id.iv_picture).performClick();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("阅后即焚", shadowOf(shown).getMessage().toString());
		ListView list = chat.findViewById(R.id.chat_listview);
		driver.until(() -> list.getAdapter().getCount() == 1);
		assertFalse(shown.isShowing());
		assertEquals(null, ContactDataBase.getInstance().getChatMessageById(sent.getId()));
	}

	@Test
	public void receiveTextAndBurnMessage() throws Exception {
		conversations();
		receive("晚上见", 0, 0);
		// Both messages come from the same peer, so they share one conversation and one
		// notification.
		receive("只看一次", 1, 10);
		driver.settle(300);
		NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		assertTrue(main.findViewById(R.id.ivNewMessageIcon).isShown());
		// the messages keep the CPU awake for a while, not for good
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Ten seconds of settle time must be enough for the wake lock taken on receipt to be
		// released.
		driver.settle(10000);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		View item = conversations().getChildAt(0);
		assertEquals(PEER, ((TextView) item.findViewById(R.id.tv_msg_number)).getText().toString());
		assertTrue(item.findViewById(R.id.iv_NewMessageIcon2).isShown());
		driver.screenshot(main);

		((ViewPager) main.findViewById(R.id.vPager)).setCurrentItem(0);
		driver.settle(300);
		// The notification's content intent is replayed from the application context, which needs
		// FLAG_ACTIVITY_NEW_TASK; it must switch the pager back to the messages tab and clear the
		// notification.
		driver.app.startActivity(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		driver.settle(300);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
		assertEquals(0, shadowOf(nm).size());

		LanremexChatActivity chat = openConversation(0);
		// The plain message is item 1 and the burn message item 2, in order of arrival.
		ChatMessage burn = lastMessage(chat, 2);
		assertEquals("晚上见", ((ChatMessage) ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getItem(1)).getMessage());
		assertTrue(burn.isDeleteAfterReadTextType());
		assertTrue(row(chat, 1).findViewById(R.id.iv_picture).isShown());
		// The burn message's text is held by CacheUtils under its id while its timer runs.
		assertEquals("只看一次", CacheUtils.getTimingMsg(burn.getId()).getChatMessage().getMessage());
		// Opening the conversation marks the burn message read and clears the new-message badge on
		// the main screen.
		assertTrue(ContactDataBase.getInstance().getChatMessageById(burn.getId()).getIsRead());
		assertFalse(main.findViewById(R.id.ivNewMessageIcon).isShown());
		driver.screenshot(chat);
		ListView list = chat.findViewById(R.id.chat_listview);
		// Header plus the plain message: the burn message has left the list after its countdown,
		// and the row is removed from the database.
		driver.until(() -> list.getAdapter().getCount() == 2);
		assertEquals(null, ContactDataBase.getInstance().getChatMessageById(burn.getId()));

		// with the conversation open: the peer's texts enter it at once, read and without a notification
		receive("到了", 0, 0);
		receive("在门口", 0, 0);
		// The two plain texts join the open chat as messages 2 and 3 without any extra wait beyond
		// lastMessage.
		ChatMessage second = lastMessage(chat, 3);
		assertEquals("在门口", second.getMessage());
		assertTrue(ContactDataBase.getInstance().getChatMessageById(second.getId()).getIsRead());
		assertEquals(0, shadowOf(nm).size());
		// another number's text stays out of it and notifies
		LanremexManager.getLc().receiveChatMessage("sip:13700137000@127.0.0.1", "别人".getBytes(Charset.forName("GBK")), 0, 0);
		driver.settle(300);
		// Header plus three messages: the other number's text was not added to this chat.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(1, shadowOf(nm).size());
		// a burn message shows its flame and countdown
		receive("再看一次", 1, 10);
		// Message 4 sits in row index 3, whose tip and flame are checked next.
		assertTrue(lastMessage(chat, 4).isDeleteAfterReadTextType());
		driver.until(() -> ((TextView) row(chat, 3).findViewById(R.id.tv_tip)).getText().toString().endsWith("秒后销毁"));
		assertTrue(row(chat, 3).findViewById(R.id.iv_picture).isShown());
		driver.screenshot(chat);
	}

	@Test
	public void emojiFromThePanel() throws Exception {
		LanremexChatActivity chat = newMessageToPeer();
		driver.view(R.id.msg_btnFace).performClick();
		driver.settle(200);
		assertTrue(driver.view(R.id.rl_faceChoose).isShown());
		ViewPager faces = driver.view(R.id.vp_contains);
		// Seven pages of faces in the panel's pager.
		assertEquals(7, faces.getAdapter().getCount());
		driver.screenshot(chat);
		GridView page = (GridView) faces.getChildAt(0);
		// The first face of the first page inserts its code text with one ImageSpan over it; both
		// the bubble and the conversation row later show the same span.
		page.performItemClick(page.getChildAt(0), 0, 0);
		Spanned input = driver.<EditText>view(R.id.msg_edtMsg).getText();
		assertEquals("[微笑]", input.toString());
		assertEquals(1, input.getSpans(0, input.length(), ImageSpan.class).length);
		send(chat, 1);
		Spanned bubble = (Spanned) ((TextView) row(chat, 0).findViewById(R.id.tv_msg)).getText();
		assertEquals(1, bubble.getSpans(0, bubble.length(), ImageSpan.class).length);
		driver.screenshot(chat);
		driver.back();
		Spanned last = (Spanned) ((TextView) conversations().getChildAt(0).findViewById(R.id.tv_msg_details)).getText();
		assertEquals("[微笑]", last.toString());
		assertEquals(1, last.getSpans(0, last.length(), ImageSpan.class).length);
	}

	@Test
	public void pictureAndFileThroughTheUploadServer() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		final File photo = new File(sd, "photo.png"), notes = new File(sd, "notes.txt");
		// A small red PNG written to external storage for the gallery to point at.
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Files.write(notes.toPath(), "会议纪要".getBytes("UTF-8"));
		// Content URIs under the "media" authority now resolve to this Gallery, whose single row
		// names the photo's path.
		ShadowContentResolver.registerProviderInternal("media", new Gallery(photo.getAbsolutePath()));

		LanremexChatActivity chat = newMessageToPeer();
		type(R.id.msg_edtMsg, "看附件");
		send(chat, 1);
		driver.view(R.id.msg_btnMore).performClick();
		driver.settle(200);
		assertTrue(driver.view(R.id.msg_rlMore).isShown());
		driver.screenshot(chat);
		driver.view(R.id.msg_ibPicture).performClick();
		// The request code the chat used is read back so the result can be delivered under it.
		int request = shadowOf(chat).getNextStartedActivityForResult().requestCode;
		// getNextStartedActivity also takes the picker intent off the application's queue, so
		// later checks start clean.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(driver.app).getNextStartedActivity().getAction());
		shadowOf(chat).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The confirmation dialog's positive button starts the upload; the message appears when it
		// is done.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ChatMessage picture = lastMessage(chat, 2);
		assertTrue(picture.isPictureType());
		assertTrue(picture.getUrl().startsWith("http://127.0.0.1:8080/UploadFileServer/upload/picture/"));
		assertTrue(((ImageView) row(chat, 1).findViewById(R.id.iv_picture)).getDrawable() != null);
		// a gallery entry whose file is gone: the upload ends with a message, not a spinning dialog
		ShadowContentResolver.registerProviderInternal("media", new Gallery(new File(sd, "gone.png").getAbsolutePath()));
		driver.view(R.id.msg_btnMore).performClick();
		driver.view(R.id.msg_ibPicture).performClick();
		request = shadowOf(chat).getNextStartedActivityForResult().requestCode;
		// Drains the picker intent this second request started, without checking it again.
		shadowOf(driver.app).getNextStartedActivity();
		shadowOf(chat).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		driver.until(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast, the latest dialog, the progress one, must be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		driver.view(R.id.msg_btnMore).performClick();
		driver.view(R.id.msg_ibFile).performClick();
		// Only peeked: the file picker is one of the app's own screens, which the driver starts
		// itself.
		request = shadowOf(chat).peekNextStartedActivityForResult().requestCode;
		Activity picker = driver.until(() -> driver.top() instanceof FileSelectActivity);
		ListView files = picker.findViewById(R.id.lv_path);
		for (int i = 0; i < files.getAdapter().getCount(); i++)
			if (notes.equals(files.getAdapter().getItem(i))) files.performItemClick(files.getChildAt(i), i, i);
		driver.until(() -> driver.top() == chat);
		// The picker's result code and intent are delivered to the chat by hand under the saved
		// request code.
		shadowOf(chat).callOnActivityResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ChatMessage file = lastMessage(chat, 3);
		assertTrue(file.isFileType());
		assertEquals("notes.txt", ((TextView) row(chat, 2).findViewById(R.id.tv_msg)).getText().toString());
		driver.screenshot(chat);

		// the peer sends both back: the picture is shown, the file can be saved
		driver.back();
		receiveUrl(picture.getUrl());
		receiveUrl(file.getUrl());
		// Deleting the local copy makes the later save rely on the download, which the content
		// check then proves.
		notes.delete();
		LanremexChatActivity peerChat = openConversation(0);
		// Five messages: the text, picture and file sent, then the picture and file received.
		lastMessage(peerChat, 5);
		assertTrue(((ImageView) row(peerChat, 3).findViewById(R.id.iv_picture)).getDrawable() != null);
		// Item 4 is the received picture shown in row 3, and its sender is the peer.
		assertEquals(PEER, ((ChatMessage) ((ListView) peerChat.findViewById(R.id.chat_listview)).getAdapter().getItem(4)).getFrom());
		driver.screenshot(peerChat);
		bubble(row(peerChat, 4)).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the long-press menu on a received file is the save entry.
		assertEquals("保存文件", menu.getListView().getAdapter().getItem(1));
		ShadowToast.reset();
		shadowOf(menu).clickOnItem(1);
		driver.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("文件已保存到 SD 卡根目录", ShadowToast.getTextOfLatestToast());
		assertEquals("会议纪要", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
		// a file the server no longer has: the save ends with a message, not a spinning dialog
		receiveUrl(file.getUrl().replace("notes.txt", "gone.txt"));
		// The broken link arrives as message 6, shown in row 5.
		lastMessage(peerChat, 6);
		bubble(row(peerChat, 5)).performLongClick();
		ShadowToast.reset();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		driver.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("文件保存失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a photo: the chat screen is recreated while the camera is open, the shot still comes to the preview
		driver.view(R.id.msg_btnMore).performClick();
		driver.view(R.id.msg_ibCamera).performClick();
		Intent camera = shadowOf(peerChat).getNextStartedActivityForResult().intent;
		shadowOf(driver.app).getNextStartedActivity();
		// The chat activity is rebuilt while the camera intent is out, as happens when the system
		// destroys it; the shot path is read from the original EXTRA_OUTPUT.
		LanremexChatActivity recreated = (LanremexChatActivity) driver.recreate();
		FileOutputStream shot = new FileOutputStream(((Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		bmp.compress(Bitmap.CompressFormat.PNG, 100, shot);
		shot.close();
		// The result goes to the recreated activity with request code 2 and no data; the photo
		// must still be offered for confirmation.
		shadowOf(recreated).callOnActivityResult(2, Activity.RESULT_OK, null);
		assertEquals("确定发送本图片？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void manageMessagesAndConversations() throws Exception {
		// Twenty-five texts from the peer, so the chat must page them in.
		for (int i = 1; i <= 25; i++) receive("第" + i + "条", 0, 0);
		LanremexChatActivity chat = openConversation(0);
		ListView list = chat.findViewById(R.id.chat_listview);
		// The first page shows ten messages.
		lastMessage(chat, 10);
		// Each pull adds up to ten more: 10, 20, then the last 5 for 25, giving counts of 21 and
		// 26.
		for (int n : new int[] { 20, 25 }) {
			pullDown(list);
			driver.until(() -> list.getAdapter().getCount() == n + 1);
		}
		ShadowToast.reset();
		pullDown(list);
		// A fourth pull finds nothing left and only shows the all-loaded toast.
		driver.until(() -> "所有消息已经加载完毕".equals(ShadowToast.getTextOfLatestToast()));

		// Scrolling to the end makes row 24, the newest message, a visible child.
		list.setSelection(list.getCount() - 1);
		driver.settle(200);
		ChatMessage last = (ChatMessage) list.getAdapter().getItem(25);
		bubble(row(chat, 24)).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of a text's long-press menu is copy; item 0 is used next to delete after a
		// confirmation.
		assertEquals("复制文本", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		driver.settle(100);
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
		bubble(row(chat, 24)).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		driver.settle(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		driver.settle(200);
		// Header plus 24: the newest message left both the list and the database.
		assertEquals(25, list.getAdapter().getCount());
		assertEquals(null, ContactDataBase.getInstance().getChatMessageById(last.getId()));

		driver.view(R.id.chat_btnEdit).performClick();
		driver.settle(200);
		// In edit mode rows 23 and 22 are checked; their list positions are one higher because of
		// the header.
		for (int i : new int[] { 23, 22 }) list.performItemClick(row(chat, i), i + 1, i + 1);
		assertEquals("删除成功", clickForToast(R.id.chat_ivDelete));
		// Two deleted from 24 leaves 22 messages plus the header.
		assertEquals(23, list.getAdapter().getCount());
		driver.screenshot(chat);

		driver.back();
		ListView lv = conversations();
		main.findViewById(R.id.msg_title_edit).performClick();
		driver.settle(200);
		// Deleting with nothing checked only gives the select-first toast.
		assertEquals("请选择删除项", clickForToast(R.id.msg_title_delete));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// another number's message comes first in the list meanwhile: the checked conversation stays the one deleted
		LanremexManager.getLc().receiveChatMessage("sip:13700137000@127.0.0.1", "别人".getBytes(Charset.forName("GBK")), 0, 0);
		driver.settle(300);
		// The other number's conversation, now first in the list, is the one left after the
		// delete.
		main.findViewById(R.id.msg_title_delete).performClick();
		driver.settle(200);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(null, ContactDataBase.getInstance().getChatMessageHistory(ME, PEER, 0));
	}

	/** A finger drags the list down (it scrolls to its top, then pulls the header out) and lets go. */
	private void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, then moves in 50 px steps from 60 to 2560, 51 of them, each timed y ms
		// after the down, and the release at 2600 ms.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 2560; y += 50) list.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 2600, MotionEvent.ACTION_UP, 100, 2560, 0));
	}

	/** Types, states and what a row shows for each. */
	@Test
	public void messageTypeAndStateRules() throws Exception {
		ContactDataBase db = ContactDataBase.getInstance();
		long t = System.currentTimeMillis();
		String url = "http://127.0.0.1:8080/UploadFileServer/upload/";
		// Rows written straight to the database with timestamps t to t + 4, so the chat lists them
		// in this order; each saveMessage returns the new row's id.
		int sending = db.saveMessage(ME, PEER, 1, 2, 0, "在发", "", "", t);
		int delivered = db.saveMessage(ME, PEER, 1, 1, 0, "已达", "", "", t + 1);
		int failed = db.saveMessage(ME, PEER, 1, 0, 0, "", "", url + "file/1---a.doc", t + 2);
		db.saveMessage(ME, PEER, 1, 1, 1, "", "", "", t + 3);
		File notAPicture = new File(Environment.getExternalStorageDirectory(), "p.png");
		// The file's bytes are not an image, yet the row is still expected to show its picture
		// view.
		Files.write(notAPicture.toPath(), "no image".getBytes("UTF-8"));
		db.saveMessage(PEER, ME, 1, 1, 0, "", notAPicture.getAbsolutePath(), url + "picture/1---p.png", t + 4);
		((LanremexActivity) main).getMsgFragment().resetListViews();
		LanremexChatActivity chat = openConversation(0);
		ListView list = chat.findViewById(R.id.chat_listview);
		lastMessage(chat, 5);
		// Per row, the expected answers of isTextType, isDeleteAfterReadTextType, isPictureType
		// and isFileType, in that order.
		boolean[][] kinds = { { true, false, false, false }, { true, false, false, false }, { false, false, false, true },
				{ false, true, false, false }, { false, false, true, false } };
		for (int i = 0; i < 5; i++) {
			ChatMessage m = (ChatMessage) list.getAdapter().getItem(i + 1);
			assertEquals("row " + i, kinds[i][0], m.isTextType());
			assertEquals("row " + i, kinds[i][1], m.isDeleteAfterReadTextType());
			assertEquals("row " + i, kinds[i][2], m.isPictureType());
			assertEquals("row " + i, kinds[i][3], m.isFileType());
		}
		assertEquals(sending, ((ChatMessage) list.getAdapter().getItem(1)).getId());
		assertTrue(row(chat, 0).findViewById(R.id.pbar_send_msg).isShown());
		assertEquals(delivered, ((ChatMessage) list.getAdapter().getItem(2)).getId());
		assertFalse(row(chat, 1).findViewById(R.id.pbar_send_msg).isShown());
		assertFalse(row(chat, 1).findViewById(R.id.iv_status).isShown());
		View notDelivered = row(chat, 2);
		assertTrue(notDelivered.findViewById(R.id.iv_status).isShown());
		// The file name shown drops the part of the URL up to and including "---":
		// ".../file/1---a.doc" shows "a.doc".
		assertEquals("a.doc", ((TextView) notDelivered.findViewById(R.id.tv_msg)).getText().toString());
		assertEquals("该消息已被焚毁", ((TextView) row(chat, 3).findViewById(R.id.tv_tip)).getText().toString());
		assertTrue(row(chat, 4).findViewById(R.id.iv_picture).isShown());
		driver.screenshot(chat);

		bubble(notDelivered).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("重新发送", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		driver.settle(200);
		// A resend moves the failed row to status 1 and to the end of the list, item 5, without
		// the failure icon.
		assertEquals(1, db.getChatMessageById(failed).getStatus());
		assertEquals(failed, ((ChatMessage) list.getAdapter().getItem(5)).getId());
		assertFalse(row(chat, 4).findViewById(R.id.iv_status).isShown());
		// the file bound into the row that showed the burned message shows its name, without the burn tip
		assertEquals("该消息已被焚毁", ((TextView) row(chat, 2).findViewById(R.id.tv_tip)).getText().toString());
		// Row 2 now holds the burned message; binding the resent file into that same view must
		// show its text again and hide the tip.
		View reused = list.getAdapter().getView(5, row(chat, 2), list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_msg).getVisibility());
		assertEquals(View.GONE, reused.findViewById(R.id.tv_tip).getVisibility());
		assertEquals("a.doc", ((TextView) reused.findViewById(R.id.tv_msg)).getText().toString());
		// conversations at the same time are equal in the newest-first order
		ChatMessage m = db.getChatMessageById(sending);
		// Two items with the same message compare as equal.
		assertEquals(0, new MsgListItem(null, m).compareTo(new MsgListItem(null, m)));
	}

	/** The gallery's media provider: one picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * Absolute path returned as the only value of every query.
		 */
		private final String path;

		Gallery(String path) {
			this.path = path;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, selection and order: every query gets one row with the path, so the
		 * projection is expected to name one column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
