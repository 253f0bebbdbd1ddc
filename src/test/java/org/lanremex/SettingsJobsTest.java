/*
 * Walks a registered user through the settings tab and the screens it opens, against a BmsServer
 * started from a temporary copy of the server files. Each test registers its own account, taps
 * preference rows the way a finger does, and waits with driver.until or driver.settle; waitFor is
 * used only where the app starts something outside its own screens. The server answers version
 * checks from a properties file that server() rewrites, so a test can change the offered version
 * in the middle. Account, security, advanced, about and feedback screens are checked through their
 * visible results: toasts, inline errors, stored preferences, engine state and what the server
 * received.
 */
package org.lanremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.lanremex.core.LanremexCore;
import org.lanremex.server.BmsServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The settings tab and the screens it opens, as a registered user goes through them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
	@Rule
	public final TestName test = new TestName();
	private AppDriver driver;

	@Before
	public void setUp() {
		// One driver per test method, named after it, e.g.
		// "settings-feedbackCountsDownAndReachesTheServer".
		driver = new AppDriver("settings-" + test.getMethodName());
	}

	@After
	public void tearDown() {
		driver.close();
	}

	/** The server of this JVM on a copy of stubs/server whose version.properties names vercode (read at each request). */
	private static BmsServer server(int vercode) throws Exception {
		// Every call rewrites the same temporary directory, so the last call's vercode is what the
		// next request reads: server(2) gives vercode 2 and verinfo "2.0".
		File dir = new File(System.getProperty("java.io.tmpdir"), "settings-server");
		new File(dir, "apk").mkdirs();
		Files.copy(new File("stubs/server/server.p12").toPath(), new File(dir, "server.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("stubs/server/apk/lanremex.apk").toPath(), new File(dir, "apk/lanremex.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(dir, "version.properties").toPath(),
				("appname=lanremex\nvercode=" + vercode + "\nverinfo=" + vercode + ".0\napkname=lanremex.apk\n").getBytes());
		return BmsServer.startOnce(dir);
	}

	/**
	 * Opening the tab and settling makes the fragment's instance available to the caller.
	 */
	private LanremexSettingPreferenceFragment settingsTab(Activity main) {
		main.findViewById(R.id.layout_main_tab_setting).performClick();
		driver.settle(300);
		return LanremexSettingPreferenceFragment.getInstance();
	}

	private PreferencesListFragment list(int fragmentId) {
		// Looks the fragment up on whichever FragmentActivity is on top, so the screen holding it
		// must be showing.
		return (PreferencesListFragment) ((FragmentActivity) driver.top()).getSupportFragmentManager().findFragmentById(fragmentId);
	}

	/** Taps the row of a settings list, as a finger does. */
	private Activity tap(PreferencesListFragment fragment, int key) {
		// The preference list is the fragment view's first child.
		ListView lv = (ListView) ((android.view.ViewGroup) fragment.getView()).getChildAt(0);
		Preference p = fragment.findPreference(driver.app.getString(key));
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the preference found under the key; the click gets
			// a freshly built row view. If no row matches, nothing is clicked.
			if (lv.getAdapter().getItem(i) == p) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		}
		// Returns the activity on top once the tap has settled.
		return driver.settle(300);
	}

	private void type(int id, String text) {
		driver.<EditText>view(id).setText(text);
	}

	private String text(int id) {
		return driver.<TextView>view(id).getText().toString();
	}

	private Activity toast(String text) throws Exception {
		return driver.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits without starting what the app asks for (AppDriver takes only the app's own screens). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for at most 15 seconds, idling the main looper and then sleeping 20 ms on each
		// pass.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void settingsTabShowsTheAccountStateAndOpensItsScreens() throws Exception {
		server(1);
		Activity main = driver.register("13800000081", "abcd1234");
		LanremexSettingPreferenceFragment tab = settingsTab(main);
		Preference account = tab.findPreference(main.getString(R.string.pref_setting_account));
		// The summary turns online only once registration completes, so it is waited for.
		driver.until(() -> "已登录".equals(String.valueOf(account.getSummary())));
		assertEquals(R.drawable.gh_setting_account_online, shadowOf(account.getIcon()).getCreatedFromResId());
		driver.screenshot(main);
		int[] rows = { R.string.pref_setting_account, R.string.pref_setting_secure, R.string.pref_setting_advance,
				R.string.pref_setting_about, R.string.pref_about_feedback };
		Class<?>[] screens = { LanremexSettingAccountActivity.class, LanremexSettingSecureActivity.class,
				LanremexSettingAdvanceActivity.class, LanremexSettingAboutActivity.class, LanremexFeedbackActivity.class };
		// Rows and screens are paired by index; after each screen, back must return to the main
		// activity.
		for (int i = 0; i < rows.length; i++) {
			assertEquals(screens[i], tap(tab, rows[i]).getClass());
			driver.back();
			assertEquals(main, driver.top());
		}
	}

	@Test
	public void logOutOpensTheLoginScreenAndCloseEndsTheApp() throws Exception {
		server(1);
		Activity main = driver.register("13800000082", "abcd1234");
		Activity account = tap(settingsTab(main), R.string.pref_setting_account);
		account.findViewById(R.id.btn_account_exit).performClick();
		// Item 0 of the exit menu logs out: the login screen comes up and both the main and
		// account screens finish.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(driver.settle(300) instanceof LanremexLoginActivity);
		assertTrue(main.isFinishing() && account.isFinishing());
		assertTrue(PreferencesUtil.isAccountQuit());

		// log in again, then 关闭客户端: System.exit is caught here, so the test JVM lives on
		type(R.id.et_login_username, "13800000082");
		type(R.id.et_login_password, "abcd1234");
		driver.view(R.id.btn_login_ok).performClick();
		Activity again = driver.until(() -> driver.top() instanceof LanremexActivity && !driver.top().isFinishing());
		account = tap(settingsTab(again), R.string.pref_setting_account);
		// Drains the queue of stopped services, so the one read after the exit belongs to it.
		while (shadowOf(driver.app).getNextStoppedService() != null) {
			// the log out stopped the service once
		}
		account.findViewById(R.id.btn_account_exit).performClick();
		SecurityManager before = System.getSecurityManager();
		// Allows every permission except exit, which throws with the status, so the app's
		// System.exit becomes an exception the test can catch.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			// Reached only if clicking item 1 returned without trying to exit.
			throw new AssertionError("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in every case, so later tests in this JVM can exit normally again.
			System.setSecurityManager(before);
		}
		assertTrue(again.isFinishing() && account.isFinishing());
		assertEquals(LanremexService.class.getName(), shadowOf(driver.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void securityChangesPasswordAndUnlockSecretAndLocks() throws Exception {
		server(1);
		Activity main = driver.register("13800000083", "abcd1234");
		tap(settingsTab(main), R.string.pref_setting_secure);
		assertEquals("正常", String.valueOf(list(R.id.lanremex_secure_fragment).findPreference(main.getString(R.string.pref_secure_state)).getSummary()));
		assertTrue(tap(list(R.id.lanremex_secure_fragment), R.string.pref_reset_login_passwd_key) instanceof LanremexModifySecretActivity);
		type(R.id.et_modify_secret_old, "wrong123");
		type(R.id.et_modify_secret_new, "abcd5678");
		type(R.id.et_modify_secret_newAgain, "abcd5678");
		driver.view(R.id.btn_modify_secret_ok).performClick();
		toast("原密码错误");
		type(R.id.et_modify_secret_old, "abcd1234");
		type(R.id.et_modify_secret_new, "abc");
		type(R.id.et_modify_secret_newAgain, "abc");
		driver.view(R.id.btn_modify_secret_ok).performClick();
		// A new password of the wrong length is reported in the inline error view, not a toast.
		assertEquals("新口令长度为8位", text(R.id.tv_modify_secret_error));
		type(R.id.et_modify_secret_new, "abcd5678");
		type(R.id.et_modify_secret_newAgain, "abcd5678");
		driver.view(R.id.btn_modify_secret_ok).performClick();
		toast("口令修改成功");
		assertTrue(driver.until(() -> driver.top() instanceof LanremexSettingSecureActivity) != null);
		// After the change the lock switch is on, which the lock button step relies on.
		assertTrue(((CheckBoxPreference) list(R.id.lanremex_secure_fragment).findPreference(main.getString(R.string.pref_lock_switch_key))).isChecked());
		driver.back();

		// with the lock switch on, the lock button of the settings tab asks for the secret: the new password opens
		main.findViewById(R.id.btn_setting_lock).performClick();
		assertTrue(driver.settle(300) instanceof LanremexVerifySecretActivity);
		type(R.id.et_verify_secret_code, "abcd1234");
		driver.view(R.id.btn_verify_secret_ok).performClick();
		assertTrue(text(R.id.tv_verify_secret_error).startsWith("口令错误"));
		type(R.id.et_verify_secret_code, "abcd5678");
		driver.view(R.id.btn_verify_secret_ok).performClick();
		assertEquals(main, driver.settle(300));

		// the unlock secret: old one, then the new one twice
		tap(settingsTab(main), R.string.pref_setting_secure);
		assertTrue(tap(list(R.id.lanremex_secure_fragment), R.string.pref_secret_of_unlock_key) instanceof LanremexSecretActivity);
		// The current login password is accepted as the old unlock secret.
		type(R.id.et_secret_old, "abcd5678");
		driver.view(R.id.btn_secret_ok).performClick();
		type(R.id.et_secret_new, "13572468");
		type(R.id.et_secret_new_again, "13572468");
		driver.screenshot(driver.top());
		driver.view(R.id.btn_secret_ok).performClick();
		toast("解锁口令修改成功");
		assertTrue(driver.settle(300) instanceof LanremexSettingSecureActivity);

		// next start: the unlock screen takes the new unlock secret, which opens the account with the new password
		driver.close();
		// Closing and launching again acts as a new start, which begins at the unlock screen.
		driver.launch();
		driver.until(() -> driver.top() instanceof LanremexVerifySecretActivity);
		type(R.id.et_verify_secret_code, "13572468");
		driver.view(R.id.btn_verify_secret_ok).performClick();
		driver.until(() -> driver.top() instanceof LanremexActivity && LanremexService.instance().isRegistered());
		// The unlock secret led to the cached password set earlier.
		assertEquals("abcd5678", CacheUtils.getPassword());
	}

	@Test
	public void wifiOnlyIsStoredAndReachesTheEngine() throws Exception {
		server(1);
		Activity main = driver.register("13800000084", "abcd1234");
		tap(settingsTab(main), R.string.pref_setting_advance);
		// Reachable before the switch, so the change after the tap comes from wifi-only.
		assertTrue(LanremexManager.getLc().isNetworkReachable());
		CheckBoxPreference wifiOnly = (CheckBoxPreference) list(R.id.lanremex_setting_advance_fragment).findPreference(main.getString(R.string.pref_wifi_only_key));
		tap(list(R.id.lanremex_setting_advance_fragment), R.string.pref_wifi_only_key);
		assertTrue(wifiOnly.isChecked());
		assertTrue(PreferencesUtil.getBoolean(R.string.pref_wifi_only_key, R.bool.pref_wifi_only_default));
		// the phone is on mobile data here, so the engine takes the network as unreachable
		assertFalse(LanremexManager.getLc().isNetworkReachable());
		driver.screenshot(driver.top());
		// A second tap turns it off again, in both the stored value and the engine.
		tap(list(R.id.lanremex_setting_advance_fragment), R.string.pref_wifi_only_key);
		assertFalse(PreferencesUtil.getBoolean(R.string.pref_wifi_only_key, R.bool.pref_wifi_only_default));
		assertTrue(LanremexManager.getLc().isNetworkReachable());
	}

	@Test
	public void aboutChecksForANewVersion() throws Exception {
		server(1);
		Activity main = driver.register("13800000085", "abcd1234");
		// the check at the main screen's start said nothing: the server names the installed version
		Thread.sleep(500);
		driver.settle(300);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown == null || !shown.isShowing());
		// The toast from connecting names the network type "2G".
		assertEquals(String.format(main.getString(R.string.connected_to_network), "2G"), ShadowToast.getTextOfLatestToast());
		Activity about = tap(settingsTab(main), R.string.pref_setting_about);
		PreferencesListFragment list = list(R.id.lanremex_setting_about_fragment);
		tap(list, R.string.pref_about_newversion);
		toast(main.getString(R.string.soft_update_no));

		server(2);
		tap(list, R.string.pref_about_newversion);
		String offer = main.getString(R.string.soft_update_info) + "2.0";
		// The offer dialog is waited for with waitFor, since the download that follows it starts
		// an activity that is not one of the app's screens.
		waitFor(() -> offer.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		driver.screenshot(about);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(driver.app).peekNextStartedActivity() != null);
		Intent install = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer has the same content as the apk on the server.
		assertTrue(Files.readString(new File(install.getData().getPath()).toPath()).equals(
				Files.readString(new File("stubs/server/apk/lanremex.apk").toPath())));

		// With no active network the check stops early with the unreachable toast.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(list, R.string.pref_about_newversion);
		toast(main.getString(R.string.error_network_unreachable));
	}

	@Test
	public void feedbackCountsDownAndReachesTheServer() throws Exception {
		BmsServer server = server(1);
		Activity main = driver.register("13800000086", "abcd1234");
		tap(settingsTab(main), R.string.pref_about_feedback);
		assertFalse(driver.view(R.id.feedback_submit_button).isEnabled());
		// The counter shows the characters left: 80 when empty, -1 after 81 characters, in red.
		assertEquals("80", text(R.id.feedback_word_number));
		type(R.id.feedback_content_edit, new String(new char[81]).replace('\0', '好'));
		assertEquals("-1", text(R.id.feedback_word_number));
		assertEquals(Color.RED, driver.<TextView>view(R.id.feedback_word_number).getCurrentTextColor());
		driver.screenshot(driver.top());
		driver.view(R.id.feedback_submit_button).performClick();
		toast("您输入的内容超过字数限制");
		type(R.id.feedback_content_edit, "");
		assertFalse(driver.view(R.id.feedback_submit_button).isEnabled());

		// the engine loses the registration: the screen asks to log in first
		LanremexCore lc = LanremexManager.getLc();
		// Reports a failed registration straight to the manager, so the screen sees the user as
		// logged out.
		LanremexManager.getInstance().registrationState(lc, lc.getDefaultProxyConfig(), LanremexCore.RegistrationState.RegistrationFailed, "timeout");
		type(R.id.feedback_content_edit, "通话很清楚");
		driver.view(R.id.feedback_submit_button).performClick();
		toast("请登录后继续尝试该操作");

		// Registering again lets the next submit through.
		lc.refreshRegisters();
		driver.settle(100);
		type(R.id.feedback_contact_edit, "13800000086");
		driver.view(R.id.feedback_submit_button).performClick();
		toast("提交成功，感谢您的建议，我们会努力改进");
		assertTrue(driver.settle(300) == main);
		// The server stores each feedback as a map; the last one must carry the content and
		// contact that were typed.
		assertEquals("通话很清楚", server.feedbacks.get(server.feedbacks.size() - 1).get("content"));
		assertEquals("13800000086", server.feedbacks.get(server.feedbacks.size() - 1).get("contact"));
	}

	@Test
	public void onlyAHigherServerCodeIsNewer() {
		// True only when the first number is higher: 2 over 1 is newer, while equal or lower is
		// not.
		assertTrue(APPVersionUpdate.isNewer(2, 1));
		assertFalse(APPVersionUpdate.isNewer(1, 1));
		assertFalse(APPVersionUpdate.isNewer(1, 2));
	}
}
