/*
 * Drives the app under Robolectric for tests by keeping its own back stack of activity controllers
 * and a list of the services it built. Every public step (launch, settle, until, back, recreate)
 * advances the main looper and then calls pump. pump turns the intents the app queued into real
 * controllers, tears down finishing screens, resumes the screen beneath and republishes the
 * running task. top is always the last controller in the list, so view lookups and screenshots
 * follow whichever screen pump left on top. close must run after each test: it destroys everything
 * and nulls the app's static instance fields.
 */
package org.lanremex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.lanremex.server.BmsServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app under Robolectric as Android does: the launcher activity from the manifest, each service and
 * activity the app starts, new intents for singleTask screens, posted and delayed work; saves a PNG of each screen it starts.
 */
public class AppDriver {
	/**
	 * Tests read system services from this application, and pump polls its shadow queues of
	 * started intents.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Back stack, bottom first: the last entry is the top screen. Only start, pump and close add
	 * or remove entries.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Services built from intents the app started; they are kept only so close can destroy them.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	/**
	 * Prefix of every screenshot file name, so each test's images sort together.
	 */
	private final String name;
	private int shots;

	public AppDriver(String name) {
		this.name = name;
	}

	/** Starts the MAIN/LAUNCHER activity of the manifest and follows the app until it settles. */
	public Activity launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return settle(2000);
	}

	/** Runs the main looper for ms (clock included), starting what the app asks for, then draws a frame; returns the top screen. */
	public Activity settle(long ms) {
		// The bound is inclusive, so settle(0) still runs one 100 ms slice and settle(300) runs
		// four (t = 0, 100, 200, 300), advancing the clock by 400 ms.
		for (long t = 0; t <= ms; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// Pumping after every slice lets a screen started by a delayed post be built before
			// the next slice's posts run.
			pump();
		}
		if (top() != null) draw(top()); // a started scroll (the main screen's pager) ends, as frames end it on a device
		return top();
	}

	/** Lets worker threads (HTTP, waiting threads) run until the condition holds; fails after 15 s. */
	public Activity until(Callable<Boolean> condition) throws Exception {
		// This is a wall-clock deadline, unlike settle, because the condition waits on real
		// threads.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out, top screen " + top());
			// The condition is checked before the first sleep, so a condition that already holds
			// returns without advancing anything.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the clock follows real time, as the app's delayed posts expect
			pump();
		}
		return top();
	}

	/**
	 * Repeats until one whole pass finds nothing to do. Each step can make work for another (a new
	 * screen may start a service or finish itself), so a single pass could leave the app
	 * half-settled.
	 */
	private void pump() {
		for (boolean more = true; more;) {
			more = false;
			Intent s = shadowOf(app).getNextStartedService();
			// Only LanremexService is built, and only while it reports not ready. Any other queued
			// service intent, and a repeated start of a ready service, is taken off the queue and
			// dropped.
			if (s != null && LanremexService.class.getName().equals(s.getComponent().getClassName()) && !LanremexService.isReady()) {
				services.add(Robolectric.buildService(LanremexService.class, s).create().startCommand(0, 0));
				more = true;
			}
			Intent a = shadowOf(app).getNextStartedActivity();
			if (a != null) {
				start(a);
				more = true;
			}
			// Iterates a copy because finishing controllers are removed from activities inside the
			// loop.
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
				if (c.get().isFinishing()) {
					boolean wasTop = c.get() == top();
					// A screen may finish after start has already destroyed it, so destroy runs at
					// most once per controller.
					if (!c.get().isDestroyed()) c.pause().stop().destroy();
					activities.remove(c);
					// The exposed screen comes back through restart and resume only when the
					// finished one was on top. A screen beneath that is itself finishing is left
					// for the next pass to remove.
					if (wasTop && top() != null && !top().isFinishing()) {
						activities.get(activities.size() - 1).restart().resume();
					}
					more = true;
				}
			}
			// Republished on every pass so getRunningTasks reports the current top screen to the
			// app.
			task();
			// Runs what the lifecycle calls just posted, without moving the clock.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The launch mode comes from the manifest entry of the intent's component.
			ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			for (ActivityController<? extends Activity> c : activities) {
				// Any launch mode other than standard reuses an existing instance of the class,
				// and every other screen is destroyed. For example, the stack [A, Main, Chat] with
				// Main started again leaves [Main].
				if (c.get().getClass() == cls && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
					boolean wasTop = c.get() == top();
					// The reused controller is removed first so the loop below spares it. The
					// return right after this block keeps the outer iterator from stepping over
					// the changed list.
					activities.remove(c);
					for (ActivityController<? extends Activity> above : new ArrayList<ActivityController<? extends Activity>>(activities)) {
						if (!above.get().isDestroyed()) above.pause().stop().destroy();
					}
					activities.clear();
					activities.add(c);
					// A reused top screen is only paused around onNewIntent. One that was beneath
					// was stopped, so after the new intent it also goes through restart and
					// resume.
					if (wasTop) c.pause().newIntent(intent).resume();
					else c.newIntent(intent).restart().resume();
					return;
				}
			}
			// The covered screen is paused and stopped, as when a new activity covers it. A
			// finishing screen is skipped because pump destroys it.
			if (top() != null && !top().isFinishing()) activities.get(activities.size() - 1).pause().stop();
			// setup runs create, start, postCreate, resume and visible, so the new screen is fully
			// shown before its screenshot.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			activities.add(c);
			// Every newly built screen is saved once; reused screens are not saved again.
			screenshot(c.get());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** As Android does, getRunningTasks gives the app's task with the top screen as its top activity. */
	private void task() {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		// The task's topActivity is null when the stack is empty.
		info.topActivity = top() == null ? null : top().getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(info));
	}

	/** Starts the stand-in server of this JVM. */
	public static BmsServer server() throws Exception {
		return BmsServer.startOnce(new File("stubs/server"));
	}

	/** A new user: registers number on the register screen with the code the server sent, sets the secret, ends on the main screen. */
	public Activity register(String number, String secret) throws Exception {
		// The server is fetched before launch so it is already running when the app makes its
		// first requests.
		final BmsServer server = server();
		launch();
		until(() -> top() instanceof LanremexRegisterActivity);
		this.<android.widget.EditText>view(R.id.et_register_mobile).setText(number);
		view(R.id.btn_register_get_code).performClick();
		// Waits for the server to record a code for this number and for the button to be disabled,
		// so the app has handled the reply before the code is typed.
		until(() -> server.codeSentTo(number) != null && !view(R.id.btn_register_get_code).isEnabled());
		this.<android.widget.EditText>view(R.id.et_register_code).setText(server.codeSentTo(number));
		view(R.id.btn_register_ok).performClick();
		until(() -> top() instanceof LanremexModifySecretActivity);
		this.<android.widget.EditText>view(R.id.et_modify_secret_new).setText(secret);
		this.<android.widget.EditText>view(R.id.et_modify_secret_newAgain).setText(secret);
		view(R.id.btn_modify_secret_ok).performClick();
		// The main screen must also not be finishing, or a closing LanremexActivity would satisfy
		// the check.
		return until(() -> top() instanceof LanremexActivity && !(((LanremexActivity) top()).isFinishing()));
	}

	/** A second account, registered on the server as from another device (once per JVM). */
	public static void peer(String number) throws Exception {
		BmsServer server = server();
		// add.do is posted only when the check reply contains "success". Its code comes from the
		// server's record of codes sent to that number.
		if (post("account/check.do", "identifier", number).contains("success"))
			post("account/add.do", "identifier", number, "passwd", "peer-secret", "check_code", server.codeSentTo(number),
					"public_key", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE");
	}

	/** A form post to the server through the app's own HTTPS client. */
	public static String post(String url, String... kv) {
		// kv must hold name, value pairs: ("a", "1", "b", "2") gives a=1 and b=2. An odd length
		// throws ArrayIndexOutOfBoundsException on the last name.
		List<org.apache.http.NameValuePair> p = new ArrayList<org.apache.http.NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) p.add(new org.apache.http.message.BasicNameValuePair(kv[i], kv[i + 1]));
		return URLConnUtils.httpsPost(url, p);
	}

	@SuppressWarnings("unchecked")
	public <V extends View> V view(int id) {
		return (V) top().findViewById(id);
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Recreates the top screen, as a configuration change does; returns the new one. */
	public Activity recreate() {
		// recreate swaps the activity inside the same controller, so the stack keeps its position
		// and top returns the new instance.
		activities.get(activities.size() - 1).recreate();
		return settle(200);
	}

	/** Back key on the top screen. */
	public Activity back() {
		// Only onBackPressed is called; any finish it causes is handled by the pump inside settle.
		top().onBackPressed();
		return settle(300);
	}

	/** Saves the screen as target/screens/<name>-<n>-<Activity>.png. */
	public void screenshot(Activity activity) {
		try {
			// Runs pending main-looper work first, so what the screen posted while it was created
			// shows in the image.
			ShadowLooper.idleMainLooper();
			Bitmap bitmap = draw(activity);
			File dir = new File("target/screens");
			dir.mkdirs();
			// shots is incremented before the name is built, so numbering starts at 1, e.g.
			// start-1-LanremexRegisterActivity.png.
			FileOutputStream out = new FileOutputStream(new File(dir, name + "-" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lays out the window's decor view at a fixed 480 by 800 pixels whatever the configured
	 * screen, so every image has the same size.
	 */
	private static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Ends every screen and the service, as the system would on process death; statics of the app are cleared. */
	public void close() {
		// The top screen is destroyed first, as a task is torn down; controllers that are already
		// destroyed are skipped.
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = activities.get(i);
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		activities.clear();
		for (ServiceController<? extends Service> s : services) {
			try {
				s.destroy();
			} catch (RuntimeException e) {
				// onDestroy closes the database, which the app opens only after login
			}
		}
		services.clear();
		CacheUtils.clearCache();
		// the next test is a new process: no singleton of this one stays
		for (Class<?> c : new Class<?>[] { ContactDataBase.class, LanremexService.class, LanremexActivity.class, LanremexCryptoCall.class,
				LanremexChatActivity.class, LanremexContactsFragment.class, LanremexHistoryFragment.class, LanremexPreferenceManager.class,
				LanremexSettingPreferenceFragment.class, LanremexFavoriteContactsFragment.class, LanremexInCallActivity.class,
				LanremexIncomingCallActivity.class, LanremexContactViewer.class, LanremexSettingAboutActivity.class }) {
			try {
				// Every listed class must declare a static field named instance. If one does not,
				// teardown fails with RuntimeException.
				java.lang.reflect.Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		// LanremexManager is cleared through its own destroy method rather than through a field.
		LanremexManager.destroy();
	}
}
