/*
 * Shows the advanced settings screen from its layout; the back(View) callback only finishes the
 * activity.
 */
package org.lanremex;

import android.os.Bundle;
import android.view.View;

/**
 * 高级设置界面
 *
 */
public class LanremexSettingAdvanceActivity extends GActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_setting_advance);
	}
	
	public void back(View v){
		finish();
	}

}
