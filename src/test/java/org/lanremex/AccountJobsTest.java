/*
 * Runs the register, unlock, log-in and server-failure flows through the real activities under
 * Robolectric, against a local server reached through AppDriver. Each test gets a fresh driver
 * named after the test method, and the driver is closed afterwards. The tests type into views,
 * click, then poll with until for the next activity or a toast. The row-finding helpers share the
 * position field: list sets it, and row or clickRow read it straight after. The server checks both
 * read codes sent by the server and post forms to it directly. Screenshots are taken of the
 * screens reached along the way.
 */
package org.lanremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.lanremex.server.BmsServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs through the app's screens and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
	@Rule
	public final TestName test = new TestName();
	private AppDriver driver;

	@Before
	public void setUp() {
		// The test method name becomes part of the driver's name, so each test gets a separate
		// driver.
		driver = new AppDriver("acct-" + test.getMethodName());
	}

	@After
	public void tearDown() {
		driver.close();
	}

	@Test
	public void register() throws Exception {
		BmsServer server = AppDriver.server();
		// The number is checked and added straight on the server before the app starts. The app's
		// own attempt to register it must then fail as already registered.
		post("account/check.do", "identifier", "13900139001");
		add("13900139001", server.codeSentTo("13900139001")); // registered on another device
		driver.launch();
		driver.until(() -> driver.top() instanceof LanremexRegisterActivity);
		// A number that is too short leaves the get-code button disabled.
		type(R.id.et_register_mobile, "1380013");
		assertFalse(driver.view(R.id.btn_register_get_code).isEnabled());
		type(R.id.et_register_mobile, "13900139001");
		driver.view(R.id.btn_register_get_code).performClick();
		toastAndNoDialog("该账户已经注册");
		type(R.id.et_register_mobile, "13800138000");
		driver.view(R.id.btn_register_get_code).performClick();
		// The wait ends once the server has a code for the number and the button text ends in 秒,
		// which means its countdown is running.
		driver.until(() -> server.codeSentTo("13800138000") != null && this.<TextView>v(R.id.btn_register_get_code).getText().toString().endsWith("秒"));
		assertFalse(driver.view(R.id.btn_register_get_code).isEnabled());
		driver.screenshot(driver.top());
		String code = server.codeSentTo("13800138000");
		// This picks a code that always differs from the real one. If the real code is "000000",
		// "000001" is sent; otherwise "000000".
		type(R.id.et_register_code, code.equals("000000") ? "000001" : "000000");
		driver.view(R.id.btn_register_ok).performClick();
		toastAndNoDialog("验证码错误");
		type(R.id.et_register_code, code);
		driver.view(R.id.btn_register_ok).performClick();
		Activity secret = driver.until(() -> driver.top() instanceof LanremexModifySecretActivity);
		// After registering, the password screen hides its old-password row.
		assertEquals(View.GONE, secret.findViewById(R.id.layout_modify_secret_old).getVisibility());
		// the account's first password is its own, not one built into every install
		assertEquals(8, CacheUtils.getPassword().length());
		assertFalse("12345678".equals(CacheUtils.getPassword()));
		driver.screenshot(secret);
		type(R.id.et_modify_secret_new, "abcd1234");
		type(R.id.et_modify_secret_newAgain, "abcd1234");
		driver.view(R.id.btn_modify_secret_ok).performClick();
		driver.until(() -> driver.top() instanceof LanremexActivity);
		assertServerHasDeviceKey("13800138000");
	}

	@Test
	public void unlockAtStart() throws Exception {
		driver.register("13800138001", "abcd1234");
		// These values are read before close so the test can check they were persisted, not just
		// held in memory.
		String unlock = PropertiesUtil.getValue("unlock_key"), user = PropertiesUtil.getUsernameValue();
		driver.close();
		assertEquals("13800138001", PreferencesUtil.getUsername());
		assertEquals(unlock, PropertiesUtil.getValue("unlock_key"));
		assertEquals(user, PropertiesUtil.getUsernameValue());
		driver.launch();
		// Relaunching with a stored account opens the unlock screen, not registration.
		driver.until(() -> driver.top() instanceof LanremexVerifySecretActivity);
		type(R.id.et_verify_secret_code, "abcd0000");
		driver.view(R.id.btn_verify_secret_ok).performClick();
		// One wrong password shows the error line with the remaining attempts, and the screen
		// stays open.
		assertEquals("口令错误，还可输入 4 次", this.<TextView>v(R.id.tv_verify_secret_error).getText().toString());
		driver.screenshot(driver.top());
		type(R.id.et_verify_secret_code, "abcd1234");
		driver.view(R.id.btn_verify_secret_ok).performClick();
		driver.until(() -> driver.top() instanceof LanremexActivity);
		assertEquals("13800138001", CacheUtils.getUsername());
		assertServerHasDeviceKey("13800138001");
		assertEquals("已登录", accountRow().getSummary().toString());
		driver.screenshot(driver.top());
	}

	@Test
	public void logIn() throws Exception {
		driver.register("13800138002", "abcd1234");
		clickRow(accountRow());
		driver.until(() -> driver.top() instanceof LanremexSettingAccountActivity);
		driver.view(R.id.btn_account_exit).performClick();
		// Item 0 of the exit dialog is the choice that leads to the login screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		driver.until(() -> driver.top() instanceof LanremexLoginActivity);
		driver.screenshot(driver.top());
		// A number that was never registered on this device is refused with a toast.
		type(R.id.et_login_username, "13800138099");
		type(R.id.et_login_password, "abcd1234");
		driver.view(R.id.btn_login_ok).performClick();
		toastAndNoDialog("账号未在此设备上申请注册");
		type(R.id.et_login_username, "13800138002");
		driver.view(R.id.btn_login_ok).performClick();
		driver.until(() -> driver.top() instanceof LanremexActivity);
		assertEquals("13800138002", PreferencesUtil.getUsername());
		assertEquals("已登录", accountRow().getSummary().toString());
		assertServerHasDeviceKey("13800138002");
	}

	@Test
	public void serverDown() throws Exception {
		BmsServer server = AppDriver.server();
		driver.launch();
		driver.until(() -> driver.top() instanceof LanremexRegisterActivity);
		type(R.id.et_register_mobile, "13800138003");
		// Pointing the app at another local address makes the request fail. Each of the three
		// steps, get code, confirm code and set password, is then shown to report the server error
		// and to succeed once the address is restored.
		PreferencesUtil.setBmsAddress("127.0.0.2");
		driver.view(R.id.btn_register_get_code).performClick();
		toastAndNoDialog("服务器数据错误");
		PreferencesUtil.setBmsAddress("127.0.0.1");
		driver.view(R.id.btn_register_get_code).performClick();
		driver.until(() -> server.codeSentTo("13800138003") != null && !driver.view(R.id.btn_register_get_code).isEnabled());
		type(R.id.et_register_code, server.codeSentTo("13800138003"));
		PreferencesUtil.setBmsAddress("127.0.0.2");
		driver.view(R.id.btn_register_ok).performClick();
		toastAndNoDialog("服务器数据错误");
		PreferencesUtil.setBmsAddress("127.0.0.1");
		driver.view(R.id.btn_register_ok).performClick();
		driver.until(() -> driver.top() instanceof LanremexModifySecretActivity);
		type(R.id.et_modify_secret_new, "abcd1234");
		type(R.id.et_modify_secret_newAgain, "abcd1234");
		PreferencesUtil.setBmsAddress("127.0.0.2");
		driver.view(R.id.btn_modify_secret_ok).performClick();
		toastAndNoDialog("服务器数据错误");
		// A failed password change leaves the user on the password screen.
		assertTrue(driver.top() instanceof LanremexModifySecretActivity);
		driver.screenshot(driver.top());
	}

	/** The replies the app branches on: identifier_exist, check_code_wrong, old_passwd_wrong. */
	@Test
	public void serverReplyRules() throws Exception {
		BmsServer server = AppDriver.server();
		// Each server reply is checked directly. A code is valid only for the number it was sent
		// to, so using it with another number gives check_code_wrong. A number that already exists
		// gives identifier_exist. A password change must match the current password, so reusing
		// the replaced one gives old_passwd_wrong.
		assertEquals("success", post("account/check.do", "identifier", "13900139002").getString("result"));
		String code = server.codeSentTo("13900139002"), wrong = code.equals("000000") ? "000001" : "000000";
		assertEquals("check_code_wrong", add("13900139002", wrong).getString("reason"));
		assertEquals("check_code_wrong", add("13900139003", code).getString("reason"));
		assertEquals("success", add("13900139002", code).getString("result"));
		assertEquals("identifier_exist", post("account/check.do", "identifier", "13900139002").getString("reason"));
		assertEquals("identifier_exist", add("13900139002", code).getString("reason"));
		// The account was added with passwd "12345678" by add, so that is the old password that
		// works once. After the change it is rejected.
		assertEquals("old_passwd_wrong", changepw("13900139002", "87654321", "abcd1234").getString("reason"));
		assertEquals("identifier_wrong", changepw("13900139004", "12345678", "abcd1234").getString("reason"));
		assertEquals("success", changepw("13900139002", "12345678", "abcd1234").getString("result"));
		assertEquals("old_passwd_wrong", changepw("13900139002", "12345678", "abcd5678").getString("reason"));
		// and the app: changing the login password with a wrong old one (安全设置, 修改登录密码)
		driver.register("13800138004", "abcd1234");
		clickRow(row(R.string.pref_setting_secure));
		driver.until(() -> driver.top() instanceof LanremexSettingSecureActivity);
		clickRow(row(R.string.pref_reset_login_passwd_key));
		driver.until(() -> driver.top() instanceof LanremexModifySecretActivity);
		type(R.id.et_modify_secret_old, "abcd0000");
		type(R.id.et_modify_secret_new, "abcd5678");
		type(R.id.et_modify_secret_newAgain, "abcd5678");
		driver.view(R.id.btn_modify_secret_ok).performClick();
		toastAndNoDialog("原密码错误");
		// a reply is decoded whole: a character across the 1024-byte read boundary stays one character
		String reply = new String(new char[1023]).replace('\0', 'a') + "中文";
		assertEquals(reply, URLConnUtils.getContentFromInputStream(new java.io.ByteArrayInputStream(reply.getBytes("UTF-8"))));
	}

	/** The device's key pair (opened again with the decrypted key password) is the one on the server; its HMAC uses the secret. */
	private void assertServerHasDeviceKey(String number) throws Exception {
		// The same number is passed as both initiator and responder, so the server returns this
		// device's own key, pkR, and its check value, vR.
		JSONObject pk = post("key/getpk.do", "initiator", number, "responder", number).getJSONObject("data");
		assertEquals(CryptoUtil.base64EncoderToString(CryptoUtil.getInstance().gHCryptoExportPubKey()), pk.getString("pkR"));
		assertTrue(KeyUtils.verifyPK(number, pk.getString("pkR"), pk.getString("vR")));
	}

	private JSONObject add(String id, String code) throws Exception {
		// Every account added this way gets the same password and placeholder public key, which
		// the changepw checks depend on.
		return post("account/add.do", "identifier", id, "passwd", "12345678", "check_code", code, "public_key", "AAAA");
	}

	private JSONObject changepw(String id, String old, String pw) throws Exception {
		return post("account/changepw.do", "identifier", id, "old_passwd", old, "new_passwd", pw);
	}

	/** A form post with the app's own HTTPS client, as another device would send it. */
	private JSONObject post(String url, String... kv) throws Exception {
		// AppDriver.server() is called before posting, the same call the tests make before reading
		// the server's replies.
		AppDriver.server();
		return new JSONObject(AppDriver.post(url, kv));
	}

	private void type(int id, String text) {
		this.<EditText>v(id).setText(text);
	}

	private <V extends View> V v(int id) {
		return driver.view(id);
	}

	private void toastAndNoDialog(String text) throws Exception {
		// The toast record is cleared first so an earlier toast with the same text cannot satisfy
		// the wait. The wait also needs any dialog, such as a progress dialog, to be gone.
		ShadowToast.reset();
		driver.until(() -> text.equals(ShadowToast.getTextOfLatestToast())
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
		driver.screenshot(driver.top());
	}

	/** The settings tab's account row. */
	private Preference accountRow() throws Exception {
		driver.view(R.id.layout_main_tab_setting).performClick();
		// settle is given time for the tab switch to show the settings list before the rows are
		// searched.
		driver.settle(300);
		return row(R.string.pref_setting_account);
	}

	private Preference row(int key) {
		ListView list = list(driver.top().getWindow().getDecorView(), driver.app.getString(key));
		// This reads the position that list just left in the shared field, so it must run
		// immediately after list.
		return (Preference) list.getItemAtPosition(position);
	}

	private void clickRow(Preference row) {
		ListView list = list(driver.top().getWindow().getDecorView(), row.getKey());
		// The click goes to the row's position through the list's item-click handling, not through
		// a view.
		list.performItemClick(null, position, position);
		driver.settle(300);
	}

	/**
	 * Set by list as it searches and read by row and clickRow; valid only right after a successful
	 * search.
	 */
	private int position;

	/** The settings list on screen holding the row with this key (its position in `position`). */
	private ListView list(View v, String key) {
		// This is a depth-first search of the view tree. The first ListView holding a Preference
		// with this key is returned, and position is left at that row. Returns null when no list
		// on screen has the key.
		if (v instanceof ListView) {
			for (position = 0; position < ((ListView) v).getCount(); position++) {
				Object o = ((ListView) v).getItemAtPosition(position);
				if (o instanceof Preference && key.equals(((Preference) o).getKey())) return (ListView) v;
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i), key);
				if (l != null) return l;
			}
		}
		return null;
	}
}
