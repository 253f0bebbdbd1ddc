/*
 * Shows the guide layout and nothing else; the activity has no logic of its own.
 */
package org.lanremex;

import android.app.Activity;
import android.os.Bundle;

/**
 * 引导页：只显示 lanremex_guide（仅 LanremexLauncherActivity 中未被调用的 startGuideActivity 提到它）。
 */
public class LanremexGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_guide);
	}
}
