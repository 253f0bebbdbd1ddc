/*
 * Collapses the notification shade by calling a hidden method of the statusbar system service
 * through reflection, choosing collapsePanels on SDK 17 or later and collapse before that; any
 * failure is printed and ignored.
 */
package org.lanremex;

import android.content.Context;

import java.lang.reflect.Method;

import org.lanremex.mediastream.Version;

public class StatusBarUtils {

    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;

            if (Version.sdkAboveOrEqual(17)) {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapse");
            }

            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
