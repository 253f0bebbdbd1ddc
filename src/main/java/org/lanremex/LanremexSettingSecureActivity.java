/*
 * Shows the secure-settings layout, and its back handler closes this screen to return to the
 * previous one.
 */
package org.lanremex;

import android.os.Bundle;
import android.view.View;

public class LanremexSettingSecureActivity extends GActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_setting_secure);
	}

	public void back(View v) {
		finish();
	}
	
	public void destroy(View v) {
		
	}
}
