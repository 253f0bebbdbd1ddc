/*
 * Registers a phone-number account in two server round trips: account/check.do to have a
 * verification code sent, then account/add.do carrying the code, a random 8-character password and
 * a freshly exported public key. Both replies arrive at responseProcess, which posts them to the
 * main thread, and the flag field tells processJSON which request a reply answers. A 180-second
 * countdown blocks re-requesting a code. On success the credentials are cached, encrypted under
 * the password and persisted, and the user moves on to LanremexModifySecretActivity in launch mode
 * to set their own secret.
 */
package org.lanremex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LanremexRegisterActivity extends GActivity implements View.OnClickListener {
	private static final String TAG = "LanremexRegisterActivity";
	private EditText et_mobile, et_code;
	private Button btn_code, btn_ok;
	private String mobile, code, password;
	private ProgressDialog dialog;
	/**
	 * Set to 1 only after a successful code request and reset to 0 whenever a new code is
	 * requested; the watcher requires 1 before it enables OK.
	 */
	private int flag = 0;		//标志，0表示正在请求验证码，1表示正在请求注册
	private TimeCount timer;
	/**
	 * True from a successful code request until the countdown ends; while it is set, the watcher
	 * keeps the code button disabled even for a valid number.
	 */
	private boolean isWaitingForNextGetMsgCode = false;
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_register);
		
		// Created on the UI thread in onCreate, so runnables posted to it by responseProcess and
		// showProgressDialog run there, in posting order.
		mHandler = new Handler();
		
		et_mobile = (EditText) findViewById(R.id.et_register_mobile);
		et_code = (EditText) findViewById(R.id.et_register_code);
		et_mobile.addTextChangedListener(watcher);
		et_code.addTextChangedListener(watcher);
				
		btn_code = (Button) findViewById(R.id.btn_register_get_code);
		btn_ok = (Button) findViewById(R.id.btn_register_ok);
		btn_code.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		
		btn_code.setEnabled(false);
		btn_ok.setEnabled(false);
	}
	
	@Override
	public void onClick(View v) {
		// Checked before either action, so no request or dialog is started while the network is
		// unavailable.
		if (!NetWorkUtils.isNetworkAvailable()) {
			ToastUtil.showShort(R.string.error_network_unreachable);
		} else {
			int id = v.getId();
			switch (id) {
			case R.id.btn_register_get_code : //获取验证码
				getMsgCode();
				break;
			case R.id.btn_register_ok : //确定激活账号
				activeAccount();
				break;
			}
		}
	}

	/**
	 * 请求发送验证码
	 */
	private void getMsgCode() {
		//请求服务器发送验证码
		flag = 0;
		// Captured here and reused by activeAccount and saveAccountInfo, so a number edited after
		// requesting the code is not the one that gets registered.
		mobile = et_mobile.getText().toString();
		
		//显示等待对话框
		showProgressDialog("获取验证码");
		
		//发送http请求
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair param = new BasicNameValuePair("identifier", mobile);
		params.add(param);

		try {
			KeyUtils.handleHttpsResult(this, getClass().getDeclaredMethod("responseProcess", JSONObject.class),
					"account/check.do", params);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 激活账号
	 */
	private void activeAccount() {
		code = et_code.getText().toString();
		// Each account gets its own random first password; the next screen replaces it
		password = CryptoUtil.generateRandomString(8);
		
		//显示正在注册账号界面
		showProgressDialog("注册账号中");
		
		// Generated before the request, so secretKeyPwd and random are already cached when
		// addAccountSuccess encrypts them.
		String pubKey = initCryptoLibAndExportPubKey();
		
		//将公钥、用户名、口令和验证码发送给服务器
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair p1 = new BasicNameValuePair("identifier", mobile);
		NameValuePair p2 = new BasicNameValuePair("passwd", password);
		NameValuePair p3 = new BasicNameValuePair("check_code", code);
		NameValuePair p4 = new BasicNameValuePair("public_key", pubKey);
		
		params.add(p1);
		params.add(p2);
		params.add(p3);
		params.add(p4);

		try {
			KeyUtils.handleHttpsResult(this, getClass().getDeclaredMethod("responseProcess", JSONObject.class),
					"account/add.do", params);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 生成密钥对，初始化Cryptolib库，导出公钥
	 */
	private String initCryptoLibAndExportPubKey() {
		// Order matters here: the library is initialised with the per-user directory and a new
		// random 8-character secretKeyPwd before the random, key-pair and export calls use it.
		String lclPwdPath = FileUtils.getUserFileDirPath(mobile);
		String secretKeyPwd = CryptoUtil.generateRandomString(8);
		
		CacheUtils.setSecretKeyPwd(secretKeyPwd);
		
		//初始化Cryptolib库
		CryptoUtil.getInstance().gHCryptoLibInit(lclPwdPath, secretKeyPwd);
		
		//生成随机数
		byte[] random = CryptoUtil.getInstance().gHCryptoGenRandom();
		CacheUtils.setRandom(random);
		
		//生成密钥对
		CryptoUtil.getInstance().gHGenKeyPair();
		
		//导出公钥
		byte[] bPubKey = CryptoUtil.getInstance().gHCryptoExportPubKey();
		return CryptoUtil.base64EncoderToString(bPubKey);
	}
	
	/**
	 * 账号注册成功后保存用户信息
	 */
	private void saveAccountInfo() {
		PreferencesUtil.saveUsername(mobile);

		CacheUtils.setUsername(mobile);
		CacheUtils.setPassword(password);
	}
	
	public void responseProcess(final JSONObject json) {
		// KeyUtils is handed this method by reflection, so its name and JSONObject parameter must
		// stay as they are. The body is posted so that processJSON runs on the handler's thread,
		// after any pending showProgressDialog post.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				LanremexRegisterActivity.this.processJSON(json);
			}
		});
	}
	
	private void processJSON(JSONObject json) {
		if (null != dialog) {
			dialog.dismiss();
		}
		
		if (null == json) {
			Log.e(TAG, "response json == null");
			ToastUtil.showShort("服务器数据错误");
		} else {
			try {
				String result = json.getString("result");
				if (flag == 0) {
					if (result.equals("success")) {
						//请求发送验证码成功，可以收到验证码
						ToastUtil.showShort("验证码已发送，请查收");
						
						flag = 1;	//更新标志
						
						isWaitingForNextGetMsgCode = true;
						if (null == timer) {
							// 180000 ms with 1000 ms ticks gives a 180-second lockout; the same
							// timer object is restarted on later requests.
							timer = new TimeCount(180000, 1000);
						}
						timer.start();
						btn_code.setEnabled(false);
					} else if (result.equals("failed")) {
						String reason = json.getString("reason");
						Log.e(TAG, "getMsgCode " + reason);
						
						if (reason.equals("identifier_exist")) {
							ToastUtil.showShort("该账户已经注册");
						} else {
							ToastUtil.showShort("服务器数据错误");
						}
					}
				} else {
					if (result.equals("success")) {
						//注册账号成功
						addAccountSuccess();
					} else if (result.equals("failed")) {
						String reason = json.getString("reason");
						Log.e(TAG, "addAccount " + reason);
						
						if (reason.equals("check_code_wrong")) {
							ToastUtil.showShort("验证码错误");
						} else {
							ToastUtil.showShort("服务器数据错误");
						}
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
	 * 注册账号成功后保存用户信息并处理缓存和本地文件中的数据，然后跳转到修改口令界面
	 */
	private void addAccountSuccess() {
		//保存用户名
		saveAccountInfo();
		
		//更新标志，已注册账号
		PreferencesUtil.setHaveRegisteredAccount(true);
		
		//修改和更新相关数据
		CacheUtils.setUnLock(password);
		
		//将用户名、口令、secretKeyPwd、random加密并保存
		byte[] newpasswd = password.getBytes();
		// saveAccountInfo has already cached mobile and password, so these reads return the values
		// just sent to the server.
		byte[] bUsername = CacheUtils.getUsername().getBytes();
		byte[] bPassword = CacheUtils.getPassword().getBytes();
		byte[] bSecretKeyPwd = CacheUtils.getSecretKeyPwd().getBytes();
		byte[] bRandom = CacheUtils.getRandom();
		
		String usernameCipher = CryptoUtil.base64EncoderToString(CryptoUtil.exoEncrypt(newpasswd, bUsername));
		String passwordCipher = CryptoUtil.base64EncoderToString(CryptoUtil.exoEncrypt(newpasswd, bPassword));
		String secretKeyPwdCipher = CryptoUtil.base64EncoderToString(CryptoUtil.exoEncrypt(newpasswd, bSecretKeyPwd));
		String randomCipher = CryptoUtil.base64EncoderToString(CryptoUtil.exoEncrypt(newpasswd, bRandom));
		
		//更新PropertiesUtil中的相关数据并持久化
		String unLock = CryptoUtil.encryptMD5AndBase64EncoderToString(newpasswd);
		PropertiesUtil.putUnLockValue(unLock);
		PropertiesUtil.putValues(usernameCipher, passwordCipher, secretKeyPwdCipher, randomCipher);
		
		// The app is unlocked before the hand-over, and finish() removes this screen so it is not
		// returned to from the next one.
		GActivity.setLock(false);
		
		Intent intent = new Intent(this, LanremexModifySecretActivity.class);
		intent.putExtra("isInLaunching", true);
		startActivity(intent);
		this.finish();
	}
	
	/**
	 * 显示等待进度对话框
	 */
	private void showProgressDialog(final String msg) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// One dialog is reused across both requests: later calls only swap its message and
				// re-show it if processJSON dismissed it.
				if (null == dialog) {
					dialog = ProgressDialog.show(LanremexRegisterActivity.this, null, msg, false, false);
				} else {
					dialog.setMessage(msg);
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
			}
		});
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
			String mobile = et_mobile.getText().toString();
			String msgCode = et_code.getText().toString();
			
			boolean isMobile = StringUtils.isMobileNumber(mobile);
			boolean isMsgCodeNotEmpty = true;
			
			if (TextUtils.isEmpty(msgCode)) {
				isMsgCodeNotEmpty = false;
			}
			
			// The code button needs a valid mobile number and no running countdown; OK also needs
			// a non-empty code and flag 1, meaning a code was sent.
			btn_code.setEnabled(isMobile && !isWaitingForNextGetMsgCode);
			
			boolean isOk = isMobile && isMsgCodeNotEmpty && (flag == 1);
			btn_ok.setEnabled(isOk);
		}
	};
	
	@Override
    public void onBackPressed() {
		ActivityUtil.BackToHome(this);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog and cancelling the timer stop further onTick/onFinish calls from
		// touching this activity's button after it is destroyed.
		if (null != dialog) {
			dialog.dismiss();
		}
		dialog = null;
		if (null != timer) {
			timer.cancel();
		}
	}
	
	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the label and re-enables the button without checking the current mobile
			// number; the next text change re-evaluates it through the watcher.
			btn_code.setText("获取验证码");
			btn_code.setEnabled(true);
			isWaitingForNextGetMsgCode = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The cast binds before the division, so the millis are truncated to int first; e.g.
			// 179500 gives 179 and the button shows "179秒".
			int restTime = (int) millisUntilFinished / 1000;
			btn_code.setText(restTime + "秒");
		}
	}
}
