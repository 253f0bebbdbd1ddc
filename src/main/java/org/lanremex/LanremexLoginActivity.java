/*
 * Login screen for an account already set up on this device. The button is enabled only while both
 * fields hold text. A click checks the network and the per-user directory, then shows a blocking
 * progress dialog and starts registration through LoginUtils. The outcome arrives later through
 * the registration-state listener registered in onResume. On success, credentials are cached, the
 * secret-key password and random value are decrypted with the login password, the crypto library
 * is initialised and the main activity starts. On failure, the dialog closes with a toast.
 */
package org.lanremex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.lanremex.core.LanremexCore;

public class LanremexLoginActivity extends GActivity implements View.OnClickListener, LanremexSimpleListener.LanremexOnRegistrationStateChangedListener {
	
	private static final String TAG = "LanremexLoginActivity";
	
	private EditText et_username, et_password;
	private Button btn_ok;
	
	private ProgressDialog dialog;
	
	/**
	 * Captured at click time because the registration callback later needs the same username and
	 * password.
	 */
	private String username, password, server;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_login);
		
		et_username = (EditText) findViewById(R.id.et_login_username);
		et_password = (EditText) findViewById(R.id.et_login_password);
		
		et_username.addTextChangedListener(watcher);
		et_password.addTextChangedListener(watcher);
		
		btn_ok = (Button) findViewById(R.id.btn_login_ok);
		btn_ok.setOnClickListener(this);
		btn_ok.setEnabled(false);
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_login_ok:
			username = et_username.getText().toString();
			password = et_password.getText().toString();
			server = PreferencesUtil.getDomain();
			if (!NetWorkUtils.isNetworkAvailable()) {
				ToastUtil.showShort(R.string.error_network_unreachable);
				break;
			} 
			
			// An account whose user directory is missing on this device is refused before any
			// network login is tried.
			if(!FileUtils.isUserFileDirPathExist(username)){
				ToastUtil.showShort("账号未在此设备上申请注册");
				break;
			}
			
			login(username, password, server);
			break;

		default:
			break;
		}
	}
	
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs for edits in either field and reads both, so the button state always reflects
			// the two texts together; whitespace counts as text.
			String username = et_username.getText().toString();
			String password = et_password.getText().toString();
			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
				btn_ok.setEnabled(true);
			} else {
				btn_ok.setEnabled(false);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private void login(String username, String password, String server) {
		// Non-cancelable dialog. When LoginUtils.login returns true, the dialog stays up until
		// onRegistrationStateChanged dismisses it.
		dialog = ProgressDialog.show(LanremexLoginActivity.this, null, "正在登录中", false, false);
		if (!LoginUtils.login(username, password, server)) {
			Log.e(TAG, "login exception");
			dismissDialog();
			ToastUtil.showShort("登录失败");
		}
	}
	
	@Override
	public void onRegistrationStateChanged(LanremexCore.RegistrationState state, String message) {
		if (state == LanremexCore.RegistrationState.RegistrationOk) {
			dismissDialog();
			ToastUtil.showShort("登录成功");
			// Credentials are cached first because startLanremexActivity reads them back from
			// CacheUtils for initLocalSecretInfo.
			saveLoginInfos();
			CacheUtils.setUnLock(password);
			//用登录密码解密SecretKeyPassword和随机数
			byte[] encryptedSecretKeyPwd = CryptoUtil.base64Decoder(PropertiesUtil.getSecretKeyPassword().getBytes());
			byte[] decryptedSecretKeyPwd = CryptoUtil.exoDecrypt(password.getBytes(), encryptedSecretKeyPwd);
			String secretKeyPwd = "";
			// If decryption returns null, an empty secret-key password is cached instead.
			if(decryptedSecretKeyPwd != null){
				secretKeyPwd = new String(decryptedSecretKeyPwd);
			}
			// Must be cached before the crypto library init below, which reads it back through
			// CacheUtils.getSecretKeyPwd.
			CacheUtils.setSecretKeyPwd(secretKeyPwd);
			
			// The random value is decoded from its base64 property and decrypted the same way,
			// with the login password as key.
			byte[] encryptedRandom = CryptoUtil.base64Decoder(PropertiesUtil.getRandomValue().getBytes());
			byte[] random = CryptoUtil.exoDecrypt(password.getBytes(), encryptedRandom);
			CacheUtils.setRandom(random);
			
			//加密库初始化
			CryptoUtil.getInstance().gHCryptoLibInit(FileUtils.getCurrentUserFileDirPath(), CacheUtils.getSecretKeyPwd());
			
			startLanremexActivity();
			finish();
		} else if (state == LanremexCore.RegistrationState.RegistrationFailed) {
			Log.e(TAG, "login failed");
			dismissDialog();
			ToastUtil.showShort("登录失败");
		}
	}
	
	private void startLanremexActivity() {
		setLock(false);
		LanremexService.instance().loadDatas();
		startActivity(new Intent(LanremexLoginActivity.this, LanremexActivity.class));
		LanremexManager.getLc().initLocalSecretInfo(CacheUtils.getUsername(), CacheUtils.getPassword());
	}
	
	private void saveLoginInfos() {
		PreferencesUtil.saveUsername(username);
		CacheUtils.setUsername(username);
		CacheUtils.setPassword(password);
	}
	
	private void dismissDialog() {
		// The null check covers a registration callback that arrives before any login attempt has
		// created the dialog.
		if (dialog != null ) dialog.dismiss();
	}
	
	@Override
	public void onBackPressed() {
		ActivityUtil.BackToHome(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LanremexManager.addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LanremexManager.removeListener(this);
	}
	
}
