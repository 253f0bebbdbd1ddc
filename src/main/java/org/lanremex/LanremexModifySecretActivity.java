/*
 * Lets the user replace their 8-character secret, either from settings or as the forced step right
 * after registration when the isInLaunching extra is true. Input is gated by a text watcher,
 * checked locally in ok(), then posted to account/changepw.do. The reply comes back through
 * responseProcess, which KeyUtils is given by reflection. On success, modifySecretOk re-encrypts
 * the cached username, password, secretKeyPwd and random under the new secret and persists them.
 * It then refreshes the core's account state and, in launch mode, opens the main screen.
 */
package org.lanremex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.lanremex.core.LanremexCoreException;
import org.json.JSONException;
import org.json.JSONObject;

public class LanremexModifySecretActivity extends GActivity implements View.OnClickListener {
	private static final String TAG = "ModifySecret";
	private TextView tv_tip, tv_error;
	private LinearLayout layout_old;
	private EditText et_old, et_new, et_newAgain;
    private Button btn_ok;
	private ImageView btn_back;
	private ProgressDialog dialog;
	/**
	 * Read once in onCreate before initUI, because initUI uses it to hide the back control and the
	 * old-secret row; it also chooses the post-success path and the back-key behaviour.
	 */
	private boolean isInLaunching = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_modify_secret);

		isInLaunching = getIntent().getBooleanExtra("isInLaunching", false);
		initUI();
	}
	
	/**
	 * 初始化界面组件
	 */
	private void initUI() {
		tv_tip = (TextView) findViewById(R.id.tv_modify_secret_tip);
		tv_error = (TextView) findViewById(R.id.tv_modify_secret_error);
		layout_old = (LinearLayout) findViewById(R.id.layout_modify_secret_old);
		et_old = (EditText) findViewById(R.id.et_modify_secret_old);
		et_new = (EditText) findViewById(R.id.et_modify_secret_new);
		et_newAgain = (EditText) findViewById(R.id.et_modify_secret_newAgain);
		et_old.addTextChangedListener(watcher);
		et_new.addTextChangedListener(watcher);
		et_newAgain.addTextChangedListener(watcher);
		
		btn_ok = (Button) findViewById(R.id.btn_modify_secret_ok);
		btn_ok.setOnClickListener(this);
		btn_ok.setEnabled(false);
		
		btn_back = (ImageView) findViewById(R.id.btn_modify_secret_back);
		btn_back.setOnClickListener(this);
		
		// In launch mode the user cannot go back or type the old secret, so the old field is
		// filled from the cached password instead; because the watcher is already attached, this
		// setText counts toward enabling OK.
		if (isInLaunching) {
			tv_tip.setVisibility(View.VISIBLE);
			btn_back.setVisibility(View.GONE);
			layout_old.setVisibility(View.GONE);
			et_old.setText(CacheUtils.getPassword());
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_modify_secret_back:
			back();
			break;
		case R.id.btn_modify_secret_ok:
			ok();
			break;
		}
	}
	
	/**
	 * 返回上一界面
	 */
	private void back() {
		finish();
	}

	/**
	 * 确定修改口令
	 */
	private void ok() {
		tv_error.setText("");
		
		String oldSecret = et_old.getText().toString();
		String newSecret = et_new.getText().toString();
		String newAgainSecret = et_newAgain.getText().toString();
		
		// Exactly 8 characters are required, counted as Java chars; e.g. "1234567" or "123456789"
		// stops here before the match check, and no request is sent.
		if (newSecret.length() != 8) {
			tv_error.setText("新口令长度为8位");
		} else if (!newAgainSecret.equals(newSecret)) {
			tv_error.setText("新口令输入不一致，请重新输入");
		} else {
			//开始修改口令流程，发送http请求
			//显示等待ProgressDialog
			dialog = ProgressDialog.show(this, null, "更改口令中", false, false);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The identifier comes from the username saved in preferences, not from the cache that
			// modifySecretOk later reads.
			NameValuePair param1 = new BasicNameValuePair("identifier", PreferencesUtil.getUsername());
			NameValuePair param2 = new BasicNameValuePair("old_passwd", oldSecret);
			NameValuePair param3 = new BasicNameValuePair("new_passwd", newSecret);
			params.add(param1);
			params.add(param2);
			params.add(param3);

			try {
				// The callback is found by its name and a single JSONObject parameter, so renaming
				// responseProcess or changing its signature makes this lookup throw
				// NoSuchMethodException, which is only printed here.
				KeyUtils.handleHttpsResult(this, this.getClass().getDeclaredMethod("responseProcess", JSONObject.class),
						"account/changepw.do", params);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * http请求响应函数
	 */
	public void responseProcess(JSONObject json) {
		// The dialog is dismissed first on every path; it was created in ok() just before the
		// request, so this relies on ok() having run.
		dialog.dismiss();
		
		if (null == json) {
			ToastUtil.showShort("服务器数据错误");
			Log.e(TAG, "json == null");
		} else {
			try {
				String result = json.getString("result");
				// Only "success" and "failed" are handled; any other result value shows no toast
				// and the screen stays open.
				if (result.equals("success")){
					//修改口令成功
					modifySecretOk();
					
					ToastUtil.showShort("口令修改成功");
					
					//返回上界面
					finish();
				} else if (result.equals("failed")) {
					String reason = json.getString("reason");
					Log.e(TAG, reason);
					if (reason.equals("identifier_wrong")) {
						ToastUtil.showShort("账号不存在");
					} else if (reason.equals("old_passwd_wrong")) {
						ToastUtil.showShort("原密码错误");
					} else {
						ToastUtil.showShort("服务器数据错误");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "json exception");
				ToastUtil.showShort("服务器数据错误");
			}
		}
	}
	
	/**
	 * 修改口令成功后处理缓存和本地文件中的数据
	 */
	private void modifySecretOk() {
		// The new secret is read back from the field rather than passed in, so the field must
		// still hold what was sent.
		String newSecret = et_new.getText().toString();
		
		//修改和更新相关数据
		CacheUtils.setUnLock(newSecret);
		// This must come before the getPassword read below, so that the stored password cipher
		// holds the new secret rather than the old one.
		CacheUtils.setPassword(newSecret);
		
		//将用户名、口令、secretKeyPwd、random重新加密并保存
		byte[] newpasswd = newSecret.getBytes();
		byte[] bUsername = CacheUtils.getUsername().getBytes();
		byte[] bPassword = CacheUtils.getPassword().getBytes();
		byte[] bSecretKeyPwd = CacheUtils.getSecretKeyPwd().getBytes();
		byte[] bRandom = CacheUtils.getRandom();
		
		// Each value is encrypted with exoEncrypt using the new secret as key, then
		// Base64-encoded; the unlock value stored below is an MD5-then-Base64 digest of the new
		// secret.
		String usernameCipher = CryptoUtil.base64EncoderToString(CryptoUtil.exoEncrypt(newpasswd, bUsername));
		String passwordCipher = CryptoUtil.base64EncoderToString(CryptoUtil.exoEncrypt(newpasswd, bPassword));
		String secretKeyPwdCipher = CryptoUtil.base64EncoderToString(CryptoUtil.exoEncrypt(newpasswd, bSecretKeyPwd));
		String randomCipher = CryptoUtil.base64EncoderToString(CryptoUtil.exoEncrypt(newpasswd, bRandom));
		
		//更新PropertiesUtil中的相关数据并持久化
		String unLock = CryptoUtil.encryptMD5AndBase64EncoderToString(newpasswd);
		PropertiesUtil.putUnLockValue(unLock);
		PropertiesUtil.putValues(usernameCipher, passwordCipher, secretKeyPwdCipher, randomCipher);
		
		//更新mLc中的相关数据
		LanremexManager.getLc().initLocalSecretInfo(CacheUtils.getUsername(), CacheUtils.getPassword());
		
		//更新账号信息
		try {
			// A LanremexCoreException here is only printed; the success toast and finish() in
			// responseProcess still follow.
			LanremexManager.getInstance().initAccounts();
		} catch (LanremexCoreException e) {
			e.printStackTrace();
		}
		
		//跳转回主界面
		if (isInLaunching) {
			// Clearing the first-launch flag, unlocking and loading data all happen before the
			// main activity starts; responseProcess then finishes this screen.
			PreferencesUtil.putBoolean(R.string.pref_first_launch_key, false);
			
			GActivity.setLock(false);
			
			//加载数据
			LanremexService.instance().loadDatas();
			
			Intent intent = new Intent(this, LanremexActivity.class);
			startActivity(intent);
		}
	}
	
	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// One watcher instance is shared by all three fields, so it reads every field
			// whichever one changed. OK is enabled only when none is empty, leaving the length and
			// match checks to ok().
			String old = et_old.getText().toString();
			String new_ = et_new.getText().toString();
			String newAgain = et_newAgain.getText().toString();
			
			boolean isOk = true;
			if (TextUtils.isEmpty(old) || TextUtils.isEmpty(new_) || TextUtils.isEmpty(newAgain)) {
				isOk = false;
			}
			btn_ok.setEnabled(isOk);
		}
	};
	
	@Override
	public void onBackPressed() {
		// During launch, the back key sends the user to the home screen instead of returning to
		// registration.
		if (isInLaunching) {
			ActivityUtil.BackToHome(this);
		} else {
			super.onBackPressed();
		}
	}
}
