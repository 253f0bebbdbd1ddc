/*
 * Checks that a registration started off the main thread reaches listeners only on the main
 * looper, and only once per listener even when the listener is added twice. The test starts the
 * manager with a proxy service listener that returns null for every call, stores credentials, and
 * runs initAccounts on a plain thread. Nothing has arrived when that thread is joined; idling the
 * main looper then delivers progress followed by ok. tearDown destroys the manager so each test
 * starts without one.
 */
package org.lanremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanremex.LanremexSimpleListener.LanremexOnRegistrationStateChangedListener;
import org.lanremex.LanremexSimpleListener.LanremexServiceListener;
import org.lanremex.core.LanremexCore.RegistrationState;
import org.lanremex.core.LanremexCoreException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanremexManagerTest {

	@After
	public void tearDown() {
		LanremexManager.destroy();
	}

	/** initAccounts on a worker thread: the listener sees the registration only on the UI thread, once. */
	@Test
	public void registrationReachesListenerOnUiThread() throws Exception {
		LanremexServiceListener service = (LanremexServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { LanremexServiceListener.class }, (p, m, a) -> null);
		LanremexManager.createAndStart(RuntimeEnvironment.getApplication(), service);
		CacheUtils.setUsername("13900139000");
		CacheUtils.setPassword("secret");
		final List<RegistrationState> seen = new ArrayList<RegistrationState>();
		final List<Boolean> onUi = new ArrayList<Boolean>();
		LanremexOnRegistrationStateChangedListener l = (state, message) -> {
			seen.add(state);
			onUi.add(Looper.myLooper() == Looper.getMainLooper());
		};
		LanremexManager.addListener(l);
		// The second add of the same listener must not double the callbacks: the list of seen
		// states below holds exactly two entries, not four.
		LanremexManager.addListener(l);

		Thread t = new Thread(() -> {
			try {
				LanremexManager.getInstance().initAccounts();
			} catch (LanremexCoreException e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
		// Still empty after join, so the worker thread never called the listener itself; delivery
		// waits for the main looper.
		assertTrue(seen.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(RegistrationState.RegistrationProgress, RegistrationState.RegistrationOk), seen);
		assertEquals(Arrays.asList(true, true), onUi);
		LanremexManager.removeListener(l);
	}
}
