/*
 * Gates the app behind a locally stored unlock code, and lets the user change either that code or
 * the account login password. The intent extras pick the mode (unlock or modify) and the target
 * (unlock code or login password); each click on the OK button runs the step for the current mode.
 * On unlock at launch, the typed code is used as the key to decrypt the stored username, password,
 * key password and random value into CacheUtils. After either kind of change, all stored values
 * are re-encrypted under the new code. A password change first posts a request to the server,
 * whose reply is passed back as a message to mHandler.
 */
package org.lanremex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class LanremexSecretActivity extends GActivity implements
        View.OnClickListener {
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mHandler stays, so a password change still pending saves its result when the reply comes
		if (dialog != null) {
			// The dialog is only created once a password-change request has started, so it is null
			// in every other flow.
			dialog.dismiss();
		}
	}

	/**
	 * Outcome of the password-change request, carried from responseProcess to mHandler in
	 * Message.obj; the handler switches on it.
	 */
	private enum Change_Response_Type {
		RESPONSE_NULL, RESPONSE_ERROR, CHANGE_OK, CHANGE_IDENTIFIER_WRONG, CHANGE_PARAMS_ERROR, CHANGE_PASSWD_WRONG
	}

	private ImageView btn_back;
	private Button btn_ok;
	private EditText et_secret_old;
	private EditText et_secret_new;
	private EditText et_secret_new_again;
	private TextView tv_error;
	private TextView tv_title;
	private TextView tv_code_old;
	private TextView tv_code_new;
	private TextView tv_code_new_again;
	private LinearLayout layout_secret_old;
	private LinearLayout layout_secret_new;

	private String oldSecret;
	private String newSecret;
	private String newAgainSecret;

	private ProgressDialog dialog;

	/**
	 * Read from the "type" extra; a missing extra gives 0, which is TYPE_UNLOCK.
	 */
	private int type = 0;
	private static int TYPE_UNLOCK = 0;
	private static int TYPE_MODIFY = 1;
	/**
	 * Read from the "type_modify" extra; a missing extra gives 0, so the unlock code is the
	 * default target.
	 */
	private int type_modify = 0;
	private static int TYPE_MODIFY_SECRET = 0;
	private static int TYPE_MODIFY_PASSWD = 1;
	/**
	 * Marks the second step of a change, when the new-value fields are showing; back() and
	 * modifySecret() branch on it.
	 */
	private boolean isInputNewSecret = false;
	private boolean isInLaunching = false;
	/**
	 * Read once in onCreate. For the unlock code it holds the stored digest; for the login
	 * password it holds the stored password cipher string. isInputOldSecretCorrect compares
	 * against it in matching forms.
	 */
	private String correctSecret;

	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_secret);
		Intent intent = getIntent();
		// The intent decides the mode before initUI, because initUI sets the labels, button text
		// and visibility from type and type_modify.
		type = intent.getIntExtra("type", 0);
		type_modify = intent.getIntExtra("type_modify", 0);
		isInLaunching = intent.getBooleanExtra("isInLaunching", false);
		if (type_modify == TYPE_MODIFY_SECRET) {
			correctSecret = PropertiesUtil.getUnLockValue();
		} else {
			correctSecret = PropertiesUtil.getPasswordValue();
		}
		initUI();
	}

	private void initUI() {
		tv_title = (TextView) findViewById(R.id.tv_secret_title);
		tv_error = (TextView) findViewById(R.id.tv_secret_erro);
		tv_code_old = (TextView) findViewById(R.id.tv_code_old);
		tv_code_new = (TextView) findViewById(R.id.tv_code_new);
		tv_code_new_again = (TextView) findViewById(R.id.tv_code_new_again);

		et_secret_old = (EditText) findViewById(R.id.et_secret_old);
		et_secret_new = (EditText) findViewById(R.id.et_secret_new);
		et_secret_new_again = (EditText) findViewById(R.id.et_secret_new_again);

		btn_back = (ImageView) findViewById(R.id.iv_secret_back);
		btn_ok = (Button) findViewById(R.id.btn_secret_ok);
		btn_back.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		layout_secret_old = (LinearLayout) findViewById(R.id.layout_secret_old);
		layout_secret_new = (LinearLayout) findViewById(R.id.layout_secret_new);

		if (type_modify == TYPE_MODIFY_SECRET) {
			tv_title.setText("输入密码");
			tv_code_old.setText("口令");
			tv_code_new.setText("新口令");
			tv_code_new_again.setText("确认口令");
		} else {
			tv_title.setText("输入密码");
			tv_code_old.setText("密码");
			tv_code_new.setText("新密码");
			tv_code_new_again.setText("确认密码");
		}
		// Every mode starts with only the current-value field showing; modifySecret swaps in the
		// new-value fields after the old value checks out.
		layout_secret_new.setVisibility(View.GONE);
		if (type == TYPE_UNLOCK) {
			// The back button is hidden in unlock mode, so the only way past this screen is the
			// correct code or the system back key, which onBackPressed sends home.
			btn_back.setVisibility(View.INVISIBLE);
			btn_ok.setText("解锁");
		} else if (type == TYPE_MODIFY) {
			btn_back.setVisibility(View.VISIBLE);
			btn_ok.setText("下一步");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_secret_back) {
			back();
		} else {
			ok();
		}
	}

	/**
	 * In step two, this returns to step one: it clears the new-value fields and error, shows the
	 * old-value layout again and resets the flag. In step one it closes the activity.
	 */
	private void back() {
		if (!isInputNewSecret) {
			finish();
		} else {
			if (type_modify == TYPE_MODIFY_SECRET) {
				tv_title.setText("输入解锁口令");
			} else if (type_modify == TYPE_MODIFY_PASSWD) {
				tv_title.setText("输入密码");
			}
			tv_error.setText("");
			et_secret_new.setText("");
			et_secret_new_again.setText("");
			layout_secret_old.setVisibility(View.VISIBLE);
			layout_secret_new.setVisibility(View.GONE);
			isInputNewSecret = false;
			btn_ok.setText("下一步");
		}
	}

	/**
	 * All three fields are read on every click, even the hidden ones. unlock() and modifySecret()
	 * then use whichever of them their step needs.
	 */
	private void ok() {
		oldSecret = et_secret_old.getText().toString();
		newSecret = et_secret_new.getText().toString();
		newAgainSecret = et_secret_new_again.getText().toString();
		if (type == TYPE_UNLOCK) {
			unlock();
		} else if (type == TYPE_MODIFY) {
			modifySecret();
		}
	}

	private void unlock() {
		// Checked against the stored digest first. Nothing is decrypted unless the typed code
		// matches.
		if (isInputOldSecretCorrect()) {
			GActivity.setLock(false);
			setResult(RESULT_OK);
			if (isInLaunching) {

				// set unlock code
				CacheUtils.setUnLock(oldSecret);

				byte[] secretKeyPwdCipher = CryptoUtil
						.base64Decoder(PropertiesUtil.getSecretKeyPassword()
								.getBytes());
				byte[] secretKeyPwdPlain = CryptoUtil.exoDecrypt(
						oldSecret.getBytes(), secretKeyPwdCipher);
				String secretKeyPwd = "";
				// A null from exoDecrypt becomes an empty string, so the cache never holds null
				// for the key password, username or password. The random value is cached as
				// returned.
				if (secretKeyPwdPlain != null) {
					secretKeyPwd = new String(secretKeyPwdPlain);
				}
				CacheUtils.setSecretKeyPwd(secretKeyPwd);

				// set random
				byte[] randomCipher = CryptoUtil
						.base64Decoder(PropertiesUtil.getRandomValue()
								.getBytes());
				byte[] random = CryptoUtil.exoDecrypt(oldSecret.getBytes(),
						randomCipher);
				CacheUtils.setRandom(random);

				// init crypto library
				CryptoUtil.getInstance().gHCryptoLibInit(
						FileUtils.getCurrentUserFileDirPath(),
						CacheUtils.getSecretKeyPwd());

				// set username
				byte[] usernameCipher = CryptoUtil
						.base64Decoder(PropertiesUtil.getUsernameValue()
								.getBytes());
				byte[] usernamePlain = CryptoUtil.exoDecrypt(
						oldSecret.getBytes(), usernameCipher);
				String username = "";
				if (usernamePlain != null) {
					username = new String(usernamePlain);
				}
				CacheUtils.setUsername(username);

				// set password
				byte[] passwordCipher = CryptoUtil
						.base64Decoder(PropertiesUtil.getPasswordValue()
								.getBytes());
				byte[] passwordPlain = CryptoUtil.exoDecrypt(
						oldSecret.getBytes(), passwordCipher);
				String password = "";
				if (passwordPlain != null) {
					password = new String(passwordPlain);
				}
				CacheUtils.setPassword(password);

				try {
					// A failed account init only shows a short toast; the main activity is still
					// started.
					LanremexManager.getInstance().initAccounts();
				} catch (LanremexCoreException e) {
					e.printStackTrace();
					ToastUtil.showShort("登录失败");
				}
				startLanremexActivity();
			}
			// Reached for every correct code. When not launching, the caller gets RESULT_OK and
			// this screen simply closes.
			finish();
		}
	}

	private void modifySecret() {
		// The first click in modify mode checks the current value and switches to the new-value
		// layout. A later click, with isInputNewSecret true, checks and applies the new value.
		if (!isInputNewSecret) {
			if (isInputOldSecretCorrect()) {
				if (type_modify == TYPE_MODIFY_SECRET) {
					tv_title.setText("输入新的解锁口令");
				} else {
					tv_title.setText("输入新的登录密码");
				}
				btn_ok.setText("完成");
				layout_secret_old.setVisibility(View.GONE);
				layout_secret_new.setVisibility(View.VISIBLE);
				et_secret_new.requestFocus();
				isInputNewSecret = true;
			}
		} else {
			if (isNewSecretConfirmed()) {
				GActivity.setLock(false);
				if (type_modify == TYPE_MODIFY_SECRET) {
					// 需要保存口令
					CacheUtils.setUnLock(newSecret);
					// key
					byte[] key = newSecret.getBytes();

					// 保存口令的摘要
					String unLockValue = CryptoUtil
							.encryptMD5AndBase64EncoderToString(key);
					// Stores the digest that isInputOldSecretCorrect and unlock() later compare a
					// typed code against.
					PropertiesUtil.putUnLockValue(unLockValue);

					System.out.println("userFilePath.notExist");

					// plain text
					byte[] username = CacheUtils.getUsername().getBytes();
					byte[] password = CacheUtils.getPassword().getBytes();
					byte[] secretKeyPwd = CacheUtils.getSecretKeyPwd()
							.getBytes();
					// These plain values come from the cache filled during unlock. Each is
					// re-encrypted with the new code as key, so the next unlock can decrypt them
					// with that code.
					byte[] random = CacheUtils.getRandom();

					// cipher text
					String usernameCipher = CryptoUtil
							.base64EncoderToString(CryptoUtil.exoEncrypt(key,
									username));
					String passwordCipher = CryptoUtil
							.base64EncoderToString(CryptoUtil.exoEncrypt(key,
									password));
					String secretKeyPwdCipher = CryptoUtil
							.base64EncoderToString(CryptoUtil.exoEncrypt(key,
									secretKeyPwd));
					String randomCipher = CryptoUtil
							.base64EncoderToString(CryptoUtil.exoEncrypt(key,
									random));

					// all cipher to properties
					PropertiesUtil.putValues(usernameCipher, passwordCipher,
							secretKeyPwdCipher, randomCipher);

					ToastUtil.showShort("解锁口令修改成功");
					setResult(RESULT_OK);
					if (isInLaunching) {
						// In the launch flow, the first-launch flag is cleared so that this setup
						// is not asked for again, and the main activity is opened.
						PreferencesUtil.putBoolean(
								R.string.pref_first_launch_key, false);
						startLanremexActivity();
					}
					finish();

				} else if (type_modify == TYPE_MODIFY_PASSWD) {
					// 1.开启dialog
					dialog = ProgressDialog.show(this, null, "更改账号登录密码中",
							false, false);

					// 2.发触发请求
					postResetLoginPasswdReq();
				}
			}
		}
	}

	/**
	 * Relies on CacheUtils already holding the username and password. Both unlock() and
	 * modifySecret() fill it before calling this.
	 */
	private void startLanremexActivity() {
		GActivity.setLock(false);
		// load datas
		LanremexService.instance().loadDatas();
		Intent intent = new Intent(this, LanremexActivity.class);
		startActivity(intent);
		LanremexManager.getLc().initLocalSecretInfo(CacheUtils.getUsername(),
				CacheUtils.getPassword());
	}

	/**
	 * Returns true only for a non-empty value that matches correctSecret. On a mismatch it clears
	 * the field and animates the error; on an empty value it leaves the field as typed.
	 */
	private boolean isInputOldSecretCorrect() {
		boolean isInputOldSecretCorrect = false;
		if (oldSecret.isEmpty()) {
			if (type_modify == TYPE_MODIFY_SECRET) {
				tv_error.setText(R.string.erro_input_unlock_secret_empty);
			} else {
				tv_error.setText(R.string.erro_input_login_password_empty);

			}
			startAnimationSlideInRightToLeft(tv_error);
		} else {
			if (type_modify == TYPE_MODIFY_SECRET) {
				// The typed code goes through the same digest routine used when saving, so
				// matching strings mean matching codes.
				String md5Secret = CryptoUtil
						.encryptMD5AndBase64EncoderToString(oldSecret
								.getBytes());
				if (!md5Secret.equals(correctSecret)) {
					et_secret_old.setText("");
					tv_error.setText(R.string.erro_input_unlock_secret_wrong);
					startAnimationSlideInRightToLeft(tv_error);
					return isInputOldSecretCorrect;
				}
			} else if (type_modify == TYPE_MODIFY_PASSWD) {

				// the stored password is encrypted with the unlock code
				String passwordCipher = CryptoUtil
						.base64EncoderToString(CryptoUtil.exoEncrypt(
								CacheUtils.getUnLock().getBytes(),
								oldSecret.getBytes()));

				if (!passwordCipher.equals(correctSecret)) {
					et_secret_old.setText("");
					tv_error.setText(R.string.erro_input_login_password_wrong);
					startAnimationSlideInRightToLeft(tv_error);
					return isInputOldSecretCorrect;
				}
			}
			tv_error.setText("");
			isInputOldSecretCorrect = true;
		}
		return isInputOldSecretCorrect;
	}

	private boolean isNewSecretConfirmed() {
		boolean isNewSecretConfirmed = false;
		// The empty error shows only when both fields are empty. If one is empty and the other is
		// not, the mismatch branch handles it. For example, "abc" and "" clears both fields and
		// shows the mismatch error.
		if (newSecret.isEmpty() && newAgainSecret.isEmpty()) {
			if (type_modify == TYPE_MODIFY_SECRET) {
				tv_error.setText(R.string.erro_input_unlock_secret_empty);
			} else {

				tv_error.setText(R.string.erro_input_login_password_empty);
			}
			startAnimationSlideInRightToLeft(tv_error);
			et_secret_new.requestFocus();
		} else if (!newSecret.equals(newAgainSecret)) {
			if (type_modify == TYPE_MODIFY_SECRET) {
				tv_error.setText(R.string.erro_input_unlock_secret_again);
			} else {

				tv_error.setText(R.string.erro_input_login_password_again);
			}
			startAnimationSlideInRightToLeft(tv_error);
			et_secret_new.setText("");
			et_secret_new_again.setText("");
			et_secret_new.requestFocus();
		} else if (!StringUtils.isLength8(newSecret)) {
			if (type_modify == TYPE_MODIFY_SECRET) {
				tv_error.setText("口令长度为8位");
			} else {

				tv_error.setText("密码长度为8位");
			}
			startAnimationSlideInRightToLeft(tv_error);
			et_secret_new.setText("");
			et_secret_new_again.setText("");
			et_secret_new.requestFocus();
		} else {
			tv_error.setText("");
			isNewSecretConfirmed = true;
		}
		return isNewSecretConfirmed;
	}

	private void postResetLoginPasswdReq() {

		// init handler
		if (mHandler == null) {
			initHandler();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// add parameter
		BasicNameValuePair identifier = new BasicNameValuePair("identifier",
				PreferencesUtil.getUsername());
		BasicNameValuePair old_passwd = new BasicNameValuePair("old_passwd",
				oldSecret);
		BasicNameValuePair new_passwd = new BasicNameValuePair("new_passwd",
				newSecret);
		params.add(identifier);
		params.add(old_passwd);
		params.add(new_passwd);

		try {
			// responseProcess is invoked by reflection with the result
			KeyUtils.handleHttpsResult(this,
					getClass().getDeclaredMethod("responseProcess", JSONObject.class),
					"account/changepw.do", params);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must keep this exact name and parameter type for the lookup in postResetLoginPasswdReq. It
	 * depends on mHandler having been created there first.
	 */
	public void responseProcess(JSONObject json) {
		// process http response
		Message msg = Message.obtain();

		// when response is null
		if (json == null) {
			msg.obj = Change_Response_Type.RESPONSE_NULL;
			mHandler.sendMessage(msg);

		} else {
			try {
				// A missing "result" or "reason" key makes getString throw JSONException, which
				// falls into RESPONSE_ERROR below. A result other than "success" or "failed" gets
				// the same outcome.
				String result = json.getString("result");
				if (result.equals("success")) {
					msg.obj = Change_Response_Type.CHANGE_OK;

				} else if (result.equals("failed")) {

					// get failed reason
					String reason = json.getString("reason");
					if (reason.equals("identifier_wrong")) {

						// failed because by wrong identifier
						msg.obj = Change_Response_Type.CHANGE_IDENTIFIER_WRONG;
					} else if (reason.equals("params_error")) {

						// failed because by error parameter
						msg.obj = Change_Response_Type.CHANGE_PARAMS_ERROR;
					} else if (reason.equals("old_passwd_wrong")) {

						// failed because by wrong password
						msg.obj = Change_Response_Type.CHANGE_PASSWD_WRONG;
					} else {

						// failed because by various error
						msg.obj = Change_Response_Type.RESPONSE_ERROR;
					}
				} else {

					// unknown result
					msg.obj = Change_Response_Type.RESPONSE_ERROR;
				}

			} catch (JSONException e) {

				// parse response failed
				msg.obj = Change_Response_Type.RESPONSE_ERROR;
				e.printStackTrace();
			}

			mHandler.sendMessage(msg);
		}
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Every message posted here carries a Change_Response_Type, so the cast holds.
				Change_Response_Type responseType = (Change_Response_Type) msg.obj;

				switch (responseType) {
				case RESPONSE_NULL:
					dialog.dismiss();
					ToastUtil.showShort("获取响应失败");
					break;
				case RESPONSE_ERROR:
					dialog.dismiss();
					ToastUtil.showShort("获取响应错误");
					break;
				case CHANGE_OK:
					dialog.dismiss();
					// 保存登录密码
					CacheUtils.setUnLock(newSecret);

					CacheUtils.setPassword(newSecret);
					byte[] key = newSecret.getBytes();
					byte[] username = CacheUtils.getUsername().getBytes();
					byte[] password = CacheUtils.getPassword().getBytes();
					byte[] secretKeyPwd = CacheUtils.getSecretKeyPwd()
							.getBytes();
					byte[] random = CacheUtils.getRandom();

					String usernameCipher = CryptoUtil
							.base64EncoderToString(CryptoUtil.exoEncrypt(key,
									username));
					String passwordCipher = CryptoUtil
							.base64EncoderToString(CryptoUtil.exoEncrypt(key,
									password));
					String secretKeyPwdCipher = CryptoUtil
							.base64EncoderToString(CryptoUtil.exoEncrypt(key,
									secretKeyPwd));
					String randomCipher = CryptoUtil
							.base64EncoderToString(CryptoUtil.exoEncrypt(key,
									random));
					// 保存解锁口令
					PropertiesUtil.putUnLockValue(CryptoUtil
							.encryptMD5AndBase64EncoderToString(key));
					PropertiesUtil.putValues(usernameCipher, passwordCipher,
							secretKeyPwdCipher, randomCipher);
					// 更新本地用户名和密码
					LanremexManager
							.getLc()
							.initLocalSecretInfo(CacheUtils.getUsername(),
									CacheUtils.getPassword());
					ToastUtil.showShort("登录密码修改成功");
					// finish() only schedules the close; the account re-init below still runs in
					// this call.
					finish();
					try {
						LanremexManager.getInstance().initAccounts();
					} catch (LanremexCoreException e1) {
						e1.printStackTrace();
					}

					break;
				case CHANGE_IDENTIFIER_WRONG:
					dialog.dismiss();
					ToastUtil.showShort("账号错误");
					break;

				case CHANGE_PARAMS_ERROR:
					dialog.dismiss();
					ToastUtil.showShort("参数错误");
					break;

				case CHANGE_PASSWD_WRONG:
					dialog.dismiss();
					ToastUtil.showShort("原密码错误");
					break;

				default:
					break;
				}

			}
		};
	}

	/**
	 * Replays the slide-in animation on the error text so a repeated error stays noticeable.
	 */
	private void startAnimationSlideInRightToLeft(View v) {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right_to_left);
		v.startAnimation(anim);
	}

	/**
	 * Sends the user to the home screen and clears every field and the error. The activity is not
	 * finished here, so the lock screen still shows on return.
	 */
	private void BackToHome() {
		ActivityUtil.BackToHome(this);
		et_secret_old.setText("");
		et_secret_new.setText("");
		et_secret_new_again.setText("");
		tv_error.setText("");
	}

	@Override
	public void onBackPressed() {
		// In unlock mode the back key cannot skip the lock; it goes home instead. In modify mode
		// it behaves like the on-screen back button.
		if (type == TYPE_UNLOCK) {
			BackToHome();
		} else if (type == TYPE_MODIFY) {
			back();
		}
	}

}
