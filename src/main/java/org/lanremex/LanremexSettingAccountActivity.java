/*
 * Shows the account settings screen from its layout and handles two view callbacks: back closes
 * the screen, and exit opens a two-item dialog. The first item (log out) exits the main activity,
 * clears stored account info, starts LanremexService, then opens the login screen and closes this
 * one. The second item (close client) exits the whole application.
 */
package org.lanremex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 账号信息设置界面
 *
 */
public class LanremexSettingAccountActivity extends GActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_setting_account);
	}
	
	public void back(View v){
		finish();
	}
	
	public void exit(View v){
		
		final String[] items = new String[] { "退出账号", "关闭客户端" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The item index matches the position in items: 0 logs out of the account and 1
		    	// closes the client; any other index does nothing.
		    	switch (item) {
				case 0:
					
                   LanremexActivity.getInstance().exit();
					 
					 PreferencesUtil.clearAccountInfo();
					 
					 startService(new Intent(Intent.ACTION_MAIN).setClass(LanremexSettingAccountActivity.this, LanremexService.class));
					 
						
						startActivity(new Intent(LanremexSettingAccountActivity.this, LanremexLoginActivity.class));
					finish();
		    		break;
		    		
				case 1:
					 LanremexApplication.getInstance().exit();
					 
		    		break;
		    	}
			}});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
