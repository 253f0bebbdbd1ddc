/*
 * Drives the contacts screens end to end under Robolectric with native graphics. Each test
 * registers a fresh user through AppDriver, opens the contacts tab, and works the UI with clicks,
 * typed text, synthesized touch events and dialog items. It then checks both the visible list rows
 * and LanremexService's sorted contacts. Helpers wrap the recurring gestures, and waitCount is the
 * sync point after every save or delete, because it polls the service until the count changes.
 * Results of started activities such as the gallery, crop app and phone contact picker are
 * answered by hand through the shadows. The last test checks the pinyin, T9, sort and search rules
 * directly, with no screen.
 */
package org.lanremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Contacts through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactJobsTest {
	/**
	 * Static, so it keeps counting across test instances in one run and every contactsTab call
	 * registers a number not used before in that run.
	 */
	private static int account;
	/**
	 * A new driver per test instance; tearDown closes it after every test, passing or failing.
	 */
	private final AppDriver driver = new AppDriver("contacts");

	@After
	public void tearDown() {
		driver.close();
	}

	/** The peer of calls: an account on the server. */
	private static final String PEER = "13900139000";


	/** A new user on the contacts tab. */
	private Activity contactsTab() throws Exception {
		// The number is the prefix plus the counter: the first call registers "13700137000", the
		// second "13700137001", the eleventh "137001370010".
		driver.register("1370013700" + account++, "abcd1234");
		driver.view(R.id.layout_main_tab_contact).performClick();
		return driver.settle(300);
	}

	private void type(int id, String text) {
		driver.<EditText>view(id).setText(text);
	}

	/** "+" on the All tab, name and number in the editor, OK; waits for the sorted list. */
	private void add(String name, String number) throws Exception {
		// Taken before the click because waitCount waits for exactly one more entry; a save that
		// does not grow the service's list leaves driver.until waiting.
		int before = LanremexService.instance().getAllSortedContacts().size();
		driver.view(R.id.btn_contacts_add).performClick();
		driver.settle(100);
		type(R.id.et_contact_editor_name, name);
		type(R.id.et_contact_editor_number, number);
		driver.view(R.id.btn_contact_editor_ok).performClick();
		waitCount(before + 1);
	}

	/** Texts of the visible rows of a list: the section title (if shown) then the name. */
	private List<String> rows(ListView list) {
		// Only laid-out children are read, so rows scrolled out of view are absent; a row whose
		// section title is visible adds the title first, giving e.g. [A, Alice, Z, 张三].
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.tv_contact_cell_title);
			if (title.getVisibility() == View.VISIBLE) rows.add(title.getText().toString());
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_contact_cell_name)).getText().toString());
		}
		return rows;
	}

	/**
	 * Searches the visible children only; the AssertionError lists what was visible, so a failure
	 * shows the actual list.
	 */
	private View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.tv_contact_cell_name);
			if (t.getText().toString().equals(name)) return list.getChildAt(i);
		}
		throw new AssertionError(name + " not in " + rows(list));
	}

	/**
	 * The adapter position comes from getPositionForView rather than the child index, so the item
	 * click listener gets the right position after the list has scrolled.
	 */
	private Activity click(ListView list, String name) {
		View row = row(list, name);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return driver.settle(200);
	}

	/** A finger held on the row past the long-press time, then lifted. */
	private Activity longPress(ListView list, String name) {
		View row = row(list, name);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		return driver.settle(200);
	}

	/** The system hands the finished screen's result to the screen that asked for it. */
	private void result(Activity from, Activity to) {
		// Robolectric records setResult on the finished screen instead of delivering it, so its
		// code and intent are handed to the other screen's onActivityResult here, with from's own
		// intent as the request.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		driver.settle(200);
	}

	private String text(int id) {
		return driver.<TextView>view(id).getText().toString();
	}

	/**
	 * Presses the positive button of the newest AlertDialog, which the delete flows use as their
	 * confirmation.
	 */
	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Picks an entry of the newest dialog's item list by index; in the long-press menu 0 shows, 1
	 * edits and 2 deletes the contact.
	 */
	private Activity menu(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return driver.settle(200);
	}

	private void waitCount(int n) throws Exception {
		driver.until(() -> LanremexService.instance().getAllSortedContacts().size() == n);
		// The extra settle lets the list redraw from the new count before rows are read.
		driver.settle(300);
	}

	@Test
	public void addWithCroppedGalleryPhotoListsUnderLettersAndSideBarJumps() throws Exception {
		contactsTab();
		driver.view(R.id.btn_contacts_add).performClick();
		Activity editor = driver.settle(100);
		assertTrue(editor instanceof LanremexContactEditor);
		// OK stays disabled until some field holds text; the company field alone is enough, and
		// clearing it disables OK again.
		assertFalse(driver.view(R.id.btn_contact_editor_ok).isEnabled());
		type(R.id.et_contact_editor_company, "x");
		assertTrue(driver.view(R.id.btn_contact_editor_ok).isEnabled());
		type(R.id.et_contact_editor_company, "");
		assertFalse(driver.view(R.id.btn_contact_editor_ok).isEnabled());
		// the photo: gallery, then the crop app, each answering as those apps do
		driver.view(R.id.iv_contact_editor_photo).performClick();
		// Item 0 of the photo dialog is the gallery, seen here as the next started
		// ACTION_GET_CONTENT intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Answering the gallery with an image URI makes the editor start the crop action on that
		// same URI.
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("content://media/external/images/media/7", crop.getDataString());
		// A 200x200 bitmap filled with a single colour, so the pixel read back at (100, 100) from
		// the stored photo must equal it if the cropped image was saved.
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		type(R.id.et_contact_editor_name, "张三");
		// Typed with spaces, yet found below by "13900139000", so the saved number has the spaces
		// removed.
		type(R.id.et_contact_editor_number, "139 0013 9000");
		type(R.id.et_contact_editor_company, "公司");
		type(R.id.et_contact_editor_email, "zs@example.com");
		type(R.id.et_contact_editor_address, "北京");
		driver.screenshot(editor);
		driver.view(R.id.btn_contact_editor_ok).performClick();
		waitCount(1);
		add("Alice", "13900139001");
		Contact zs = LanremexService.instance().findContactFromSortedContacts("13900139000");
		assertEquals("公司", zs.getCompany());
		assertEquals(0xff3366cc, CacheUtils.imageBytesToBitmap(CacheUtils.getPhotoByContactId(zs.getId())).getPixel(100, 100));
		ListView list = driver.view(R.id.lv_all_contactsList);
		driver.screenshot(driver.top());
		// The Chinese name is grouped under Z, the first letter of its pinyin "zhangsan", after
		// Alice under A.
		assertEquals(Arrays.asList("A", "Alice", "Z", "张三"), rows(list));
		// more contacts so the list scrolls; the side bar's Z jumps to 张三
		for (int i = 0; i < 12; i++) add("Bob" + i, "1380000000" + i);
		MySideBar bar = driver.view(R.id.all_contacts_sidebar);
		float y = bar.getHeight() - 1;
		long t = SystemClock.uptimeMillis();
		// A touch at y 1, the top of the bar, shows A in the letter dialog; moving to height - 1,
		// the bottom, shows Z.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 1, 0));
		assertEquals("A", text(R.id.tv_all_contacts_dialog)); // the bar holds the contacts' letters: A, B, Z
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, y, 0));
		assertEquals("Z", text(R.id.tv_all_contacts_dialog));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		driver.settle(200);
		driver.screenshot(driver.top());
		assertEquals("张三", rows(list).get(rows(list).size() - 1));
		// The sorted order is Alice (0), Bob0 to Bob11 (1 to 12), 张三 (13), so after the jump the
		// last visible position must be 13.
		assertEquals(13, list.getFirstVisiblePosition() + list.getChildCount() - 1);
	}

	@Test
	public void editAndDeleteFromContactScreenListMenuAndEditMode() throws Exception {
		Activity main = contactsTab();
		add("张三", "13900139000");
		add("Alice", "13900139001");
		add("Bob", "13900139002");
		add("Carl", "13900139003");
		ListView list = driver.view(R.id.lv_all_contactsList);
		// the contact screen: edit a field, then delete
		Activity viewer = click(list, "张三");
		assertTrue(viewer instanceof LanremexContactViewer);
		driver.view(R.id.btn_contact_show_edit).performClick();
		Activity editor = driver.settle(100);
		assertEquals("13900139000", text(R.id.et_contact_editor_number));
		type(R.id.et_contact_editor_company, "新公司");
		driver.view(R.id.btn_contact_editor_ok).performClick();
		driver.settle(100);
		// The viewer shows the new company only after the editor's result reaches it.
		result(editor, viewer);
		assertEquals("新公司", text(R.id.tv_contact_show_company));
		driver.view(R.id.btn_contact_show_delete).performClick();
		ok();
		waitCount(3);
		assertEquals(main, driver.top());
		// After the delete is confirmed, the viewer closes, the main screen is back on top and no
		// viewer instance is left.
		assertFalse("a closed contact screen is not kept", LanremexContactViewer.isInstanced());
		// With 张三 gone, its Z section goes too.
		assertEquals(Arrays.asList("A", "Alice", "B", "Bob", "C", "Carl"), rows(list));
		// the list's long-press menu: show, edit, delete
		assertEquals(main, longPress(list, "Alice"));
		menu(0);
		assertEquals("Alice", text(R.id.tv_contact_show_name));
		driver.back();
		longPress(list, "Alice");
		assertTrue(menu(1) instanceof LanremexContactEditor);
		// Opened on an existing contact, the editor shows its edit title.
		assertEquals("编辑联系人", text(R.id.tv_contact_editor_title));
		driver.back();
		longPress(list, "Alice");
		menu(2);
		ok();
		waitCount(2);
		// edit mode on the All tab
		driver.view(R.id.btn_contacts_edit).performClick();
		driver.view(R.id.btn_contacts_edit_delete).performClick();
		driver.settle(100);
		// Deleting in edit mode with nothing selected only shows a toast, and the count stays at
		// 2.
		assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
		// In edit mode a row click selects the contact instead of opening it, which is why Bob is
		// the one deleted next.
		click(list, "Bob");
		driver.screenshot(main);
		driver.view(R.id.btn_contacts_edit_delete).performClick();
		waitCount(1);
		assertEquals(Arrays.asList("C", "Carl"), rows(list));
		// The edit button is shown again, so edit mode ends once the delete is done.
		assertTrue(driver.view(R.id.btn_contacts_edit).isShown());
	}

	@Test
	public void favouritesStarTabAndPicker() throws Exception {
		Activity main = contactsTab();
		AppDriver.peer(PEER);
		add("张三", PEER);
		add("Alice", "13900139001");
		ListView list = driver.view(R.id.lv_all_contactsList);
		click(list, "张三");
		View star = driver.view(R.id.btn_contact_show_favorite);
		// Each click toggles the star and its toast; the third leaves 张三 a favourite, and
		// driver.until waits for the service to count it.
		star.performClick();
		driver.settle(100);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(star.isSelected());
		star.performClick();
		driver.settle(100);
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertFalse(star.isSelected());
		star.performClick();
		driver.until(() -> LanremexService.instance().getFavoriteContactsCount() == 1);
		driver.back();
		// the Favorites tab: the row has call and message buttons
		driver.view(R.id.btn_contacts_favorite).performClick();
		driver.settle(300);
		ListView favourites = driver.view(R.id.lv_favorite_contactsList);
		assertEquals(Arrays.asList("张三"), rows(favourites));
		View zs = row(favourites, "张三");
		// Rows on the Favorites tab show call and message buttons.
		assertTrue(zs.findViewById(R.id.layout_contact_cell_call_and_message).isShown());
		driver.screenshot(main);
		zs.findViewById(R.id.iv_contact_cell_message).performClick();
		assertTrue(driver.settle(300) instanceof LanremexChatActivity);
		driver.back();
		zs.findViewById(R.id.iv_contact_cell_call).performClick();
		// The in-call screen is awaited with driver.until, since a fixed settle does not cover its
		// start.
		driver.until(() -> driver.top() instanceof LanremexInCallActivity);
		driver.view(R.id.btn_incall_hangup).performClick();
		assertEquals(main, driver.settle(300));
		// its "+" picks a contact
		driver.view(R.id.btn_contacts_add).performClick();
		Activity picker = driver.settle(200);
		assertTrue(picker instanceof LanremexSelectContactActivity);
		click(driver.<ListView>view(R.id.lv_all_contactsList), "Alice");
		driver.until(() -> LanremexService.instance().getFavoriteContactsCount() == 2);
		assertEquals(main, driver.settle(300));
		// 张三 stays ahead of Alice, so this list is not ordered by sort letter as the All tab is.
		assertEquals(Arrays.asList("张三", "Alice"), rows(favourites));
	}

	@Test
	public void searchByNamePinyinInitialsAndNumber() throws Exception {
		Activity main = contactsTab();
		add("张三", "13900139000");
		add("Alice", "13700137001");
		driver.view(R.id.btn_contacts_search).performClick();
		driver.settle(100);
		assertTrue(driver.view(R.id.layout_search_edit).isShown());
		ListView results = driver.view(R.id.lv_search_contactsList);
		// Each key matches exactly one contact: 张 the name, zs the initials, Ali a name prefix,
		// 137001 only Alice's 13700137001, and 9001 only 张三's 13900139000.
		String[][] cases = { { "张", "张三" }, { "zs", "张三" }, { "Ali", "Alice" }, { "137001", "Alice" }, { "9001", "张三" } };
		for (String[] c : cases) {
			type(R.id.search_filter_edit, c[0]);
			driver.settle(100);
			assertTrue(results.isShown());
			assertEquals(c[0], Arrays.asList(c[1]), rows(results));
		}
		type(R.id.search_filter_edit, "xyz");
		driver.settle(100);
		// With no match, the no-results text replaces the result list.
		assertTrue(driver.view(R.id.tv_search_contacts_noResults).isShown());
		assertFalse(results.isShown());
		driver.screenshot(main);
		driver.view(R.id.btn_search_cancel).performClick();
		driver.settle(100);
		// Cancel hides the search field and its fragment and brings back the control buttons and
		// the full list.
		assertFalse(driver.view(R.id.layout_search_edit).isShown());
		assertTrue(driver.view(R.id.layout_contacts_control_btns).isShown());
		assertFalse(driver.view(R.id.fragment_contacts_searching).isShown());
		assertTrue(driver.view(R.id.lv_all_contactsList).isShown());
	}

	/** The phone's own contacts, as ContactsContract's provider answers the queries the import makes. */
	public static class PhoneContacts extends android.content.ContentProvider {
		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			android.database.MatrixCursor c;
			if (path.equals("/contacts/7")) {
				c = new android.database.MatrixCursor(new String[] { "_id", "display_name" });
				c.addRow(new Object[] { 7, "李四" });
				return c;
			}
			if (path.equals("/contacts/7/photo")) {
				c = new android.database.MatrixCursor(new String[] { "data15" });
				Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
				b.eraseColor(0xffcc6633);
				c.addRow(new Object[] { CacheUtils.bitmapToBytes(b) });
				return c;
			}
			c = new android.database.MatrixCursor(new String[] { "data1", "data2" });
			// Spaces are stripped so both "contact_id=7" and "contact_id = 7" match; any other
			// selection gets the empty data cursor.
			if (!selection.replace(" ", "").startsWith("contact_id=7")) return c;
			if (path.equals("/data/phones")) {
				c.addRow(new Object[] { "010 6666 8888", 1 });
				// Type 1 (home) and type 2 (mobile) numbers; the editor is expected to fill in the
				// type-2 one, PEER split as "139 00139000", with the space removed.
				c.addRow(new Object[] { PEER.substring(0, 3) + " " + PEER.substring(3), 2 });
			} else if (path.equals("/data/emails")) c.addRow(new Object[] { "ls@example.com", null });
			else if (path.equals("/data/postals")) c.addRow(new Object[] { "上海", null });
			else if (path.equals("/data") && selection.contains("organization")) c.addRow(new Object[] { "某公司", null });
			return c;
		}

		/**
		 * The provider only serves reads: onCreate reports success, and the write methods change
		 * nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void contactScreenFieldsCallMessageEditImportAndUnknownNumber() throws Exception {
		Activity main = contactsTab();
		AppDriver.peer(PEER);
		android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
		info.authority = "com.android.contacts";
		// Creating the provider with this authority makes the app's resolver queries on contacts
		// URIs reach PhoneContacts.
		org.robolectric.Robolectric.buildContentProvider(PhoneContacts.class).create(info);
		// the editor's import, from the phone's contacts
		driver.view(R.id.btn_contacts_add).performClick();
		Activity editor = driver.settle(100);
		driver.view(R.id.btn_contact_editor_import).performClick();
		Intent pick = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(android.provider.ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// The picked URI ends in contacts/7, the only contact the provider answers for.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("李四", text(R.id.et_contact_editor_name));
		assertEquals(PEER, text(R.id.et_contact_editor_number));
		assertEquals("某公司", text(R.id.et_contact_editor_company));
		assertEquals("ls@example.com", text(R.id.et_contact_editor_email));
		assertEquals("上海", text(R.id.et_contact_editor_address));
		driver.screenshot(editor);
		driver.view(R.id.btn_contact_editor_ok).performClick();
		waitCount(1);
		// the contact screen shows the fields; call, message and edit open their screens
		Activity viewer = click(driver.<ListView>view(R.id.lv_all_contactsList), "李四");
		assertEquals("李四", text(R.id.tv_contact_show_name));
		assertEquals(PEER, text(R.id.tv_contact_show_number));
		assertEquals("某公司", text(R.id.tv_contact_show_company));
		assertEquals("ls@example.com", text(R.id.tv_contact_show_email));
		assertEquals("上海", text(R.id.tv_contact_show_address));
		driver.screenshot(viewer);
		driver.view(R.id.btn_contact_show_call).performClick();
		driver.until(() -> driver.top() instanceof LanremexInCallActivity);
		driver.view(R.id.btn_incall_hangup).performClick();
		// Hanging up returns to the viewer the call was started from.
		assertEquals(viewer, driver.settle(300));
		driver.view(R.id.btn_contact_show_message).performClick();
		assertTrue(driver.settle(300) instanceof LanremexChatActivity);
		driver.back();
		driver.view(R.id.btn_contact_show_edit).performClick();
		assertTrue(driver.settle(100) instanceof LanremexContactEditor);
		assertEquals("李四", text(R.id.et_contact_editor_name));
		driver.back();
		// The first back leaves the editor, the second leaves the viewer.
		driver.back();
		assertEquals(main, driver.top());
		// an unknown number from the history: 未知联系人, saved as a new contact
		org.lanremex.core.LanremexCall call = LanremexManager.getLc().receiveCall("sip:13600136000@127.0.0.1");
		driver.settle(300);
		LanremexManager.getLc().receiveRemoteEnd(call);
		driver.settle(300);
		driver.view(R.id.layout_main_tab_call).performClick();
		driver.settle(300);
		ListView history = driver.view(R.id.lv_history_calllog_all);
		history.getChildAt(0).findViewById(R.id.iv_history_cell_info).performClick();
		viewer = driver.settle(300);
		assertEquals("未知联系人", text(R.id.tv_contact_show_name));
		assertEquals("13600136000", text(R.id.tv_contact_show_number));
		driver.screenshot(viewer);
		driver.view(R.id.btn_contact_show_save).performClick();
		editor = driver.settle(100);
		assertEquals("13600136000", text(R.id.et_contact_editor_number));
		// When an unknown number is saved, its number field is prefilled and cannot be edited.
		assertFalse(driver.view(R.id.et_contact_editor_number).isEnabled());
		type(R.id.et_contact_editor_name, "王五");
		driver.view(R.id.btn_contact_editor_ok).performClick();
		driver.settle(100);
		result(editor, viewer);
		assertEquals("王五", text(R.id.tv_contact_show_name));
		// The star is shown once the number has become a saved contact.
		assertTrue(driver.view(R.id.btn_contact_show_favorite).isShown());
		// Two contacts now exist, 李四 and 王五.
		waitCount(2);
		assertEquals("王五", LanremexService.instance().findContactFromSortedContacts("13600136000").getDisplayName());
	}

	/** A contact keyed as the editor keys it: pinyin, initials and their T9 digits, from the display name. */
	private static Contact contact(String name, String number) {
		CharacterParser p = CharacterParser.getInstance();
		String py = p.getStringPinYin(name), ini = p.getPinyinInitial(name);
		return new Contact(1, name, "", number, "", "", 0, name, py, p.getT9NumberForString(py), ini,
				p.getT9NumberForString(ini), p.getPinyinNumberPerWord(name));
	}

	/** The rules search and grouping rest on: CharacterParser's pinyin and T9, the sort letter, search matching, the order within a letter. */
	@Test
	public void pinyinT9SortLetterSearchAndOrderRules() {
		CharacterParser p = CharacterParser.getInstance();
		assertEquals("zhangsan", p.getStringPinYin("张三"));
		assertEquals("zs", p.getPinyinInitial("张三"));
		// Per-word counts are pinyin lengths: zhang is 5 and san is 3; each Latin character counts
		// as its own word, so "Tom1" gives 1,1,1,1.
		assertEquals("5,3", p.getPinyinNumberPerWord("张三"));
		assertEquals("lv", p.getStringPinYin("绿"));
		assertEquals("tom1", p.getPinyinInitial("Tom1"));
		assertEquals("1,1,1,1", p.getPinyinNumberPerWord("Tom1"));
		// Letters map to their phone keypad digits (pqrs to 7, wxyz to 9), while 0, 1, # and *
		// pass through unchanged.
		assertEquals("2223334445556667777888999901#*", p.getT9NumberForString("abcdefghijklmnopqrstuvwxyz01#*"));
		Contact zs = contact("张三", "13900139000");
		assertEquals("Z", zs.getSortLetter());
		assertEquals("A", contact("阿", "").getSortLetter());
		// 阿 sorts under A by its pinyin; a name starting with a digit goes under #.
		assertEquals("#", contact("1号", "").getSortLetter());
		// normal search: initials, full pinyin from a word's start, the name, the number
		for (String k : new String[] { "zs", "zhang", "san", "张", "9001" })
			assertTrue(k, zs.isNormalSearchMatched(k));
		// Pinyin matches only from the start of a word, so "san" matches and "hang" inside zhang
		// does not.
		assertFalse(zs.isNormalSearchMatched("hang"));
		Contact noInitials = new Contact(1, "张三", "", "", "", "", 0, "张三", "zhangsan", "94264726", null, null, "5,3");
		// With null initials even "zhang" no longer matches, so full-pinyin matching depends on
		// the initials being set.
		assertFalse(noInitials.isNormalSearchMatched("zhang"));
		// T9: digits of the initials or of the pinyin, and the chars of the name they cover
		assertTrue(zs.isT9SearchMatched("726"));
		// 726 is the T9 of "san", starting a word; 4264 is "hang", starting inside one.
		assertFalse(zs.isT9SearchMatched("4264"));
		assertEquals("三", zs.getMatchedName("726"));
		assertEquals("张三", zs.getMatchedName("97"));
		// The matched part of the name is every character the key reaches: 726 covers only 三, 97
		// covers both initials, and 942647 ("zhangs") runs into the second word.
		assertEquals("张三", zs.getMatchedName("942647"));
		// within a letter: Latin names first, then by pinyin
		List<Contact> z = new ArrayList<Contact>();
		for (String n : new String[] { "周七", "张三", "Zoe", "赵六" })
			z.add(contact(n, ""));
		java.util.Collections.sort(z, ChineseCharComp.getInstance());
		List<String> names = new ArrayList<String>();
		for (Contact c : z)
			names.add(c.getDisplayName());
		// Zoe, the Latin name, comes first; the rest follow pinyin order zhang < zhao < zhou.
		assertEquals(Arrays.asList("Zoe", "张三", "赵六", "周七"), names);
	}
}
