/*
 * About screen with a static layout: it keeps itself in a static field from onCreate until
 * onDestroy, so other code can check for it or reach it, and back closes it.
 */
package org.lanremex;

import android.os.Bundle;
import android.view.View;

public class LanremexSettingAboutActivity extends GActivity{

	private static LanremexSettingAboutActivity instance;
	public static LanremexSettingAboutActivity getInstance(){
		return instance;
	}
	
	public static boolean isInstanciated(){
		return instance != null;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_setting_about);
		instance = this;
	}
	
	public void back(View v){
		this.finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		System.gc();
	}
}
