/*
 * Collects feedback text and a contact field, keeps a live count of characters left against an
 * 80-character limit, and posts both to feedback/add.do with the device model, OS version and app
 * version. Sending requires a registered user and a non-negative count. The request runs on the
 * shared URLConnUtils thread pool while a progress dialog is shown, and every outcome of the reply
 * dismisses that dialog.
 */
package org.lanremex;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LanremexFeedbackActivity extends GActivity implements View.OnClickListener {
	/**
	 * The counter shows this minus the content length, so it goes negative once the text is
	 * longer.
	 */
	private static final int CONTENT_MAX_LENGTH = 80;
	private EditText et_content;
	private EditText et_contact;
	private Button btn_submit;
	private TextView tv_number;
	private ProgressDialog mDialog;
	private ImageView iv_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		et_content = (EditText) findViewById(R.id.feedback_content_edit);
		et_contact = (EditText) findViewById(R.id.feedback_contact_edit);
		tv_number = (TextView) findViewById(R.id.feedback_word_number);
		iv_back = (ImageView) findViewById(R.id.feedback_back);
		btn_submit = (Button) findViewById(R.id.feedback_submit_button);
		
		et_content.addTextChangedListener(watcher);
		iv_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);		
	}
		
	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
		case R.id.feedback_back:
			finish();
			break;
		case R.id.feedback_submit_button:
			submit();
			break;
		default:
			break;
		}
	}
	
	private void submit(){
		boolean isRegistered=LanremexService.instance().isRegistered();
		if(!isRegistered){
			ToastUtil.showShort("请登录后继续尝试该操作");
			return;
		}
		String content = et_content.getText().toString();
		String contact = et_contact.getText().toString();
		// The limit check reads the number the text watcher last wrote into the counter view, not
		// the content length directly.
		int numberLeft = Integer.valueOf((tv_number.getText()).toString());
		if(numberLeft<0){
			ToastUtil.showShort("您输入的内容超过字数限制");
			return;
		}
		// The last argument makes the dialog non-cancelable, so it stays until responseProcess
		// dismisses it.
		mDialog = ProgressDialog.show(this, "", "反馈意见提交中", false, false);
		// Built as manufacturer, device and model joined by underscores, such as
		// "maker_dev_model".
		String deviceModel = Build.MANUFACTURER + "_" + Build.DEVICE +"_"+Build.MODEL;
		String systemVersion = "Android" + Build.VERSION.RELEASE;
		String appVersion = APPVersion.getVerName(this) + "";
		submitFeedbackAdvice(content, contact, deviceModel, systemVersion,appVersion);
	}

	private void submitFeedbackAdvice(final String content,final String contact,final String deviceModel,final String systemVersion,final String appVersion) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair contentPair = new BasicNameValuePair("content", content);
		NameValuePair contactPair = new BasicNameValuePair("contact", contact);
		NameValuePair deviceModelPair = new BasicNameValuePair("devicemodel", deviceModel);
		NameValuePair systemVersionPair = new BasicNameValuePair("os", systemVersion);
		NameValuePair appVersionPair = new BasicNameValuePair("appversion", appVersion);
		params.add(contentPair);
		params.add(contactPair);
		params.add(deviceModelPair);
		params.add(systemVersionPair);
		params.add(appVersionPair);
		// The post and responseProcess both run on the pool thread, not the main thread.
		Runnable r = new Runnable() {
			public void run() {
				final String response = URLConnUtils.httpsPost("feedback/add.do", params);
				responseProcess(response);
			}
		};
		URLConnUtils.mThreadPool.execute(r);
	}

	/**
	 * A null response, a result other than "success" and unparseable JSON all end the same way:
	 * dialog dismissed and a failure toast; only success also closes the activity.
	 */
	private void responseProcess(String response) {
		if (response == null) {
			mDialog.dismiss();
			ToastUtil.showShort("提交失败");
		}else{
			try {
				JSONObject json = new JSONObject(response);
				String result = json.getString("result");
				if(result.equals("success")){
					mDialog.dismiss();
					finish();
					ToastUtil.showShort("提交成功，感谢您的建议，我们会努力改进");
				}else{
					mDialog.dismiss();
					ToastUtil.showShort("提交失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mDialog.dismiss();
				ToastUtil.showShort("提交失败");
			}
		}
	
	}

	private TextWatcher watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,int count) {

		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}
		
		public void afterTextChanged(Editable s) {
			int content_length = s.length();
			// Submit is enabled only while the content is non-empty.
			btn_submit.setEnabled(content_length>0?true:false);
			// For example, 85 characters gives 80 - 85 = -5, shown in red, and submit then refuses
			// to send.
			int length_left = CONTENT_MAX_LENGTH - content_length;
			tv_number.setText(length_left + "");
			if (length_left < 0) {
				tv_number.setTextColor(Color.RED);
			} else {
				tv_number.setTextColor(Color.DKGRAY);
			}
		}
	};	
	
}
