/*
 * Sends HTTP or HTTPS POSTs on a shared thread pool and hands the parsed JSON reply, or null, to a
 * callback invoked by reflection. It also checks a public key against an HMAC keyed from the
 * cached password. The integer constants are result codes for the key-fetch flow.
 */
package org.lanremex;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyUtils {
	//========================================
	// 远端的返回结果
	//========================================
	public static final int GET_PK_RESPONSE_NULL = 16;
	public static final int GET_PK_RESPONSE_OK = 17;
	public static final int CHECK_PK_FAIL = 18;
	public static final int GET_PK_JSONOBJECT_ERROR = 19;
	public static final int GET_PK_RESPONSE_PARAMS_ERROR = 20;
	public static final int GET_PK_RESPONSE_WRONG_ID = 21;
	public static final int GET_PK_RESPONSE_OTHER_ERROR = 22;
	
	
	/**
	 * The callback must be a method on obj taking a single JSONObject. It runs on the pool thread,
	 * and reflection errors are only printed.
	 */
	public static void handleHttpResult(final Object obj, final Method method, final String url, final List<NameValuePair> params) {
		//基于线程池发送post请求并且调用回调函数
		URLConnUtils.mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					String response = URLConnUtils.httpPost(url, params);
					// A null response or a JSONException leaves json null, and the callback still
					// runs with null.
					json = response == null ? null : new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					method.invoke(obj, json);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} 
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public static void handleHttpsResult(final Object obj, final Method method, final String url, final List params) {
		//基于线程池发送post请求并且调用回调函数
		URLConnUtils.mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					String response = URLConnUtils.httpsPost(url, params);
					// As the HTTP variant: no response or a parse failure calls back with null.
					json = response == null ? null : new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				
				try {
					method.invoke(obj, json);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} 
			}
		});
	}
	
	/**
	 * 功能: 根据verification验证公钥的合法性
	 * publicKey:b64
	 * */
	public static boolean verifyPK(String responder, String publicKey, String verification) {
		// Recomputes the verification as Base64 of the HMAC over the responder bytes followed by
		// the Base64-decoded key. The HMAC key is the SHA1 of the cached password. Any empty
		// argument returns false.
		boolean result = false;
		if (TextUtils.isEmpty(responder) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(verification)) {
			System.out.println("...verifyPk.Empty");
		} else {
			byte[] data = CryptoUtil.joinByteArrays(responder.getBytes(), CryptoUtil.base64Decoder(publicKey.getBytes()));
			byte[] key = CryptoUtil.encryptSHA1(CacheUtils.getPassword());
			byte[] b = CryptoUtil.encryptHMAC(data, key);
			String verification_cal = CryptoUtil.base64EncoderToString(b);
			// Matches as an exact string comparison of the Base64 forms.
			result = verification_cal.equals(verification);
		}
		
		return result;
	}
}
