/*
 * Sends form-encoded POST requests to the BMS server over HTTP or HTTPS and returns the response
 * body as a string. post chains getResponse, getInputStreamFromResponse and
 * getContentFromInputStream, and each step turns failure into null, which the next step passes on,
 * so the caller sees null. A new HttpClient is built for each request. For https URLs the client's
 * scheme is set up from two certificates read from raw resources, so init must be called with a
 * Context first.
 */
package org.lanremex;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class URLConnUtils {
	
	private static Resources res;
	
	/**
	 * A fixed pool of three threads for callers to run these blocking requests on; nothing in this
	 * class submits work to it.
	 */
	public static ExecutorService mThreadPool = Executors.newFixedThreadPool(3);
	
	public static void init(Context context){
		res = context.getResources();
	}
	
	/**
	 * 以http方式向BMS服务器的指定路径提交表单参数
	 * @param url
	 * @param params
	 * @return 服务器返回的内容,失败时为null
	 */
	public static String httpPost(String url, List<? extends NameValuePair> params) {
		// The target is the BMS address from PreferencesUtil on port 8080, with the path bms/
		// followed by url. httpsPost uses port 8445 instead, the same port initHttpsConn registers
		// for its scheme.
		return post("http://" + PreferencesUtil.getBmsAddress() + ":8080/bms/" + url, params);
	}
	
	public static String httpsPost(String url, List<? extends NameValuePair> params) {
		return post("https://" + PreferencesUtil.getBmsAddress() + ":8445/bms/" + url, params);
	}

	private static String post(String url, List<? extends NameValuePair> params) {
		HttpResponse response = getResponse(url,params);
		InputStream ins = getInputStreamFromResponse(response);
		return getContentFromInputStream(ins);
	}

	private static HttpClient createHttpClient() {
		//设置连接时间
		HttpParams params = new BasicHttpParams();
		// Both the connect wait and the wait on each socket read are limited to 10000 ms, so a
		// silent server makes the call fail instead of blocking forever.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		
		return new DefaultHttpClient(params);
	}

	private static void initHttpsConn(HttpClient client) {
		try {
			// The store is loaded empty and filled only with the root and rdc certificates, which
			// the SSLSocketFactory then uses to check the server.
			KeyStore trustStore = KeyStore.getInstance("BKS");
			trustStore.load(null, res.getString(R.string.key_store_passwd_default).toCharArray());
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = res.openRawResource(R.raw.root);
			Certificate certRoot = cf.generateCertificate(caInput);
			trustStore.setCertificateEntry("trust.root.ca", certRoot);
			caInput = res.openRawResource(R.raw.rdc);
			Certificate certRdc = cf.generateCertificate(caInput);
			trustStore.setCertificateEntry("trust.rdc.ca", certRdc);
			
			SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
			Scheme sch = new Scheme("https", socketFactory, 8445);
			client.getConnectionManager().getSchemeRegistry().register(sch);
			
		} catch (Exception e) {
			// Any failure here is only printed, and the client keeps its default https handling.
			e.printStackTrace();
		}
	}

	/**
	 * 根据给定的Url连接，利用post方法访问服务器，并返回服务器返回的响应
	 * @param url
	 * @param params
	 * @return
	 */
	public static HttpResponse getResponse(String url, List<? extends NameValuePair> params) {
		HttpResponse response = null;
		Log.e("URLConnUtils", "url---->"+url);
		HttpClient client = createHttpClient();
		// Only URLs that start with https get the custom scheme, so plain http requests skip
		// loading the certificates.
		if(url.startsWith("https")){
			initHttpsConn(client);
		} 
		HttpPost httpPost = new HttpPost(url);
		//将请求参数编码并设置到请求体中
		try {
			// With null params the POST is sent with no body.
			if(params != null){
				HttpEntity req_entity = new UrlEncodedFormEntity(params,"UTF-8");
				httpPost.setEntity(req_entity);
			}
			
		} 
		catch (UnsupportedEncodingException e1) {
			Log.e("URLConnUtils", "UnsupportedEncodingException");
			e1.printStackTrace();
			// response is still null at this point, so the caller gets null.
			return response;
		}
		
		//发送请求并接收返回值
		try {
			response = client.execute(httpPost);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		// Null if execute threw. Otherwise this is the response whatever its status, which
		// getInputStreamFromResponse checks.
		return response;
	}
	
	public static InputStream getInputStreamFromResponse(HttpResponse response) {
		InputStream is = null;
		if(response==null){
			Log.e("URLConnUtils", "getInputStreamFromResponse.response == null");
			return is;
		}
		Log.e("URLConnUtils","responseStatusCode = "+response.getStatusLine().getStatusCode());
		// Only status 200 yields a stream. Any other code returns null without reading the body.
		if(response.getStatusLine().getStatusCode() == 200) {
			//取出HttpResponse中返回内容的输入流
			HttpEntity entity_res = response.getEntity();
			try {
				if(entity_res == null){
					Log.e("URLConnUtils", "getInputStreamFromResponse.entity_res = null");
					return is;
				}
				is = entity_res.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return is;
	}
	
	public static String getContentFromInputStream(InputStream is) {
		if(is == null){
			Log.e("URLConnUtils", "getContentFromResponse.is == null");
			return null;
		}
		StringBuffer sb = new StringBuffer();
		try {
			//读取全部内容后按utf-8解码，跨越缓冲区边界的字符不被拆开
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len = 0;
			while((len = is.read(b)) != -1) {
				bos.write(b, 0, len);
			}
			sb.append(bos.toString("utf-8"));
		} 
		catch (IOException e) {
			e.printStackTrace();
			// 读取中断，不完整的内容不返回
			return null;
		}
		finally {
			try {
				// The stream is closed on every path, including after a read error.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("---->"+sb.toString());
		// An empty body gives an empty string rather than null, so callers can tell an empty reply
		// from a failure.
		return sb.toString();
	}
}
