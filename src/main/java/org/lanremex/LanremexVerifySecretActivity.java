/*
 * Gates the app behind an 8-character unlock secret. The entry is hashed with MD5, Base64-encoded
 * and compared with the stored value, and wrong entries count down to a forced exit. On a correct
 * entry during launch, the secret is also the key for decrypting the stored key password, random
 * value, username and password. These are cached in that order before the crypto library, the
 * accounts and the main screen are set up. The OK button stays disabled while the field is empty.
 */
package org.lanremex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.lanremex.core.LanremexCoreException;

public class LanremexVerifySecretActivity extends GActivity implements
		View.OnClickListener {

	private TextView tv_error;
	private EditText et_secret;
	private Button btn_ok;
	/**
	 * Set from the intent. When false, a correct secret only clears the lock and closes this
	 * screen.
	 */
	private boolean isInLaunching = false;
	/**
	 * Counts wrong entries for this activity instance only. It is not saved, so a new instance
	 * starts again from zero.
	 */
	private int inputTimes = 0;
	private int inputMaxTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanremex_verify_secret);
		isInLaunching = getIntent().getBooleanExtra("isInLaunching", false);
		// The limit comes from a string resource, and a non-numeric value would make parseInt
		// throw NumberFormatException.
		inputMaxTime = Integer.parseInt(getString(R.string.pref_maxtime_of_unlock));
		initUI();
	}

	private void initUI() {
		tv_error = (TextView) findViewById(R.id.tv_verify_secret_error);
		et_secret = (EditText) findViewById(R.id.et_verify_secret_code);
		et_secret.addTextChangedListener(watcher);
		btn_ok = (Button) findViewById(R.id.btn_verify_secret_ok);
		btn_ok.setOnClickListener(this);
		// Starts disabled, and the watcher below enables it once the field has text.
		btn_ok.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* 确认 */
		case R.id.btn_verify_secret_ok:
			ok();
			break;
		}
	}

	/* 返回键时处理 */
	@Override
	public void onBackPressed() {
		// Sends the user home instead of leaving this screen, and clears the input and error so
		// nothing is shown on return.
		ActivityUtil.BackToHome(LanremexVerifySecretActivity.this);
		et_secret.setText("");
		tv_error.setText("");
	}

	/* 确认 */
	private void ok() {
		tv_error.setText("");
		String input = et_secret.getText().toString();
		// Only exactly 8 characters are checked against the stored hash. Other lengths show an
		// error but do not count as a wrong attempt.
		if (input.length() != 8) {
			tv_error.setText("口令长度为8位");
			startAnimationSlideInRightToLeft(tv_error);
		} else {
			String md5Secret = CryptoUtil
					.encryptMD5AndBase64EncoderToString(input.getBytes());
			String correctSecret = PropertiesUtil.getUnLockValue();
			if (!md5Secret.equals(correctSecret)) {
				inputTimes++;
				et_secret.setText("");
				// Example: with a limit of 5, the second wrong entry leaves restTime 3 and shows
				// that count, and the fifth leaves 0 and shows the dialog.
				int restTime = inputMaxTime - inputTimes;
				if (restTime == 0) {
					// The dialog cannot be cancelled, so its only way out is exiting the app.
					new AlertDialog.Builder(this)
					.setTitle("输入已达最大次数，请稍后再试")
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									LanremexApplication.getInstance().exit();
								}
					}).create().show();
					
				} else {
					String error = String.format(
							getString(R.string.erro_input_unlock_secret_wrong),
							restTime);
					tv_error.setText(error);
					startAnimationSlideInRightToLeft(tv_error);
				}
			} else {
				setLock(false);
				if (isInLaunching) {
					CacheUtils.setUnLock(input);

					byte[] secretBytes = input.getBytes();
					// Each stored value is Base64-decoded and then decrypted with the entered
					// secret's bytes as the key. Where decryption yields null, the cached string
					// is empty.
					byte[] cipherSecretKeyPwd = CryptoUtil.base64Decoder(PropertiesUtil
							.getSecretKeyPassword().getBytes());
					byte[] clearSecretKeyPwd = CryptoUtil.exoDecrypt(secretBytes,
							cipherSecretKeyPwd);

					String secretKeyPwd = "";
					if (clearSecretKeyPwd != null) {
						secretKeyPwd = new String(clearSecretKeyPwd);
					}
					CacheUtils.setSecretKeyPwd(secretKeyPwd);

					byte[] cipherRandom = CryptoUtil.base64Decoder(PropertiesUtil
							.getRandomValue().getBytes());
					CacheUtils.setRandom(CryptoUtil.exoDecrypt(secretBytes,
							cipherRandom));
					// Runs after the key password is cached, because it reads that password back
					// from CacheUtils.
					CryptoUtil.getInstance().gHCryptoLibInit(
							FileUtils.getCurrentUserFileDirPath(),
							CacheUtils.getSecretKeyPwd());

					byte[] cipherUsername = CryptoUtil.base64Decoder(PropertiesUtil
							.getUsernameValue().getBytes());
					byte[] clearUsername = CryptoUtil.exoDecrypt(secretBytes,
							cipherUsername);
					String username = "";
					if (clearUsername != null) {
						username = new String(clearUsername);
					}
					CacheUtils.setUsername(username);

					byte[] cipherPassword = CryptoUtil.base64Decoder(PropertiesUtil
							.getPasswordValue().getBytes());
					byte[] clearPassword = CryptoUtil.exoDecrypt(secretBytes,
							cipherPassword);
					String password = "";
					if (clearPassword != null) {
						password = new String(clearPassword);
					}
					CacheUtils.setPassword(password);

					// A failed account setup only shows a toast, and the main screen still opens.
					try {
						LanremexManager.getInstance().initAccounts();
					} catch (LanremexCoreException e1) {
						e1.printStackTrace();
						ToastUtil.showShort("登录失败");
					}
					startLanremexActivity();
				}
				finish();
			}
		}
	}

	private void startLanremexActivity() {
		setLock(false);
		LanremexService.instance().loadDatas();
		startActivity(new Intent(this, LanremexActivity.class));
		// Reads the username and password cached in ok(), so it must run after they are set.
		LanremexManager.getLc().initLocalSecretInfo(CacheUtils.getUsername(), CacheUtils.getPassword());
	}

	private void startAnimationSlideInRightToLeft(View v) {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right_to_left);
		v.startAnimation(anim);
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Enables OK for any non-empty text, and the 8-character rule is enforced in ok().
			if (s.length() > 0) {
				btn_ok.setEnabled(true);
			} else {
				btn_ok.setEnabled(false);
			}
		}
	};
}
