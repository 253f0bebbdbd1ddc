package org.lanremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanremex.server.BmsServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class APPVersionUpdateTest {

	@Test
	public void onlyAHigherServerCodeIsNewer() {
		assertTrue(APPVersionUpdate.isNewer(2, 1));
		assertFalse(APPVersionUpdate.isNewer(1, 1));
		assertFalse(APPVersionUpdate.isNewer(1, 2));
	}

	/** The stand-in server offers vercode 1 (stubs/server/version.properties). */
	@Test
	public void asksTheServerAndComparesWithTheInstalledCode() throws Exception {
		BmsServer.startOnce(new File("stubs/server"));
		Activity a = Robolectric.buildActivity(LanremexGuideActivity.class).setup().get();
		PackageInfo info = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());

		info.versionCode = 1;
		new APPVersionUpdate(a, false).update();
		String newest = a.getString(R.string.soft_update_no);
		for (int i = 0; i < 200 && !newest.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(newest, ShadowToast.getTextOfLatestToast());

		info.versionCode = 0;
		new APPVersionUpdate(a, true).update();
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
