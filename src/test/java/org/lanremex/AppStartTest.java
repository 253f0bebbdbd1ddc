/*
 * End-to-end start checks through AppDriver. A fresh install ends on the register screen with an
 * empty number field. A registered user reaches the main screen, whose pager has four pages, and
 * each page is saved as a screenshot.
 */
package org.lanremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn test -Dtest=AppStartTest` runs the app as Android does and saves its screens under target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	/**
	 * JUnit makes a new test instance per method, so each test gets its own driver, its screenshot
	 * numbering restarts at 1, and tearDown closes it.
	 */
	private final AppDriver driver = new AppDriver("start");

	@After
	public void tearDown() {
		driver.close();
	}

	@Test
	public void freshInstallReachesTheRegisterScreen() throws Exception {
		Activity launcher = driver.launch();
		// The service must already be ready once launch has settled.
		assertTrue(LanremexService.isReady());
		Activity screen = driver.until(() -> driver.top() instanceof LanremexRegisterActivity);
		// The launcher either finished itself after starting the register screen or is the
		// register screen itself.
		assertTrue(launcher.isFinishing() || launcher instanceof LanremexRegisterActivity);
		EditText mobile = screen.findViewById(R.id.et_register_mobile);
		Button getCode = screen.findViewById(R.id.btn_register_get_code);
		assertEquals("", mobile.getText().toString());
		assertTrue(getCode.isShown());
		driver.screenshot(screen);
	}

	@Test
	public void mainScreenOpensWithItsFourTabs() throws Exception {
		Activity main = driver.register("13800138000", "abcd1234");
		android.support.v4.view.ViewPager pager = main.findViewById(R.id.vPager);
		assertEquals(4, pager.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i);
			// Each page change is settled before the screenshot so the pager's scroll has ended.
			driver.settle(200);
			driver.screenshot(main);
		}
	}
}
