/*
 * Fetches department or employee data as text from the server's ajax endpoint. It sends a form
 * POST with the stored user number and password and decodes the reply as GBK. A Handler maps
 * download-stage and result codes onto a progress dialog and toasts, and on success asks
 * LanremexService to reload enterprise data. Failures at any step show a toast through the same
 * Handler and return null.
 */
package org.lanremex;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;

public class UpdateContactsFromServer {
	private static UpdateContactsFromServer instance;
	private Context context;
	private ProgressDialog progressDialog;
	private static final int DOWNLOAD_DEPARTMENTS = 1;
	private static final int DOWNLOAD_EMPLOYEES = 2;
	private static final int UPDATE_SUCCESS = 3;
	private static final int UPDATE_FAILED = 4;
	/**
	 * Created on the constructing thread. DOWNLOAD_DEPARTMENTS and DOWNLOAD_EMPLOYEES only change
	 * the progress dialog's title, while UPDATE_SUCCESS and UPDATE_FAILED close it. Only success
	 * reloads enterprise data.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch(msg.what){
				case DOWNLOAD_DEPARTMENTS:
					progressDialog.setTitle("正在更新部门");
					break;
				case DOWNLOAD_EMPLOYEES:
					progressDialog.setTitle("正在更新员工");
					break;
				case UPDATE_SUCCESS:
					progressDialog.dismiss();
					displayCustomToast("同步数据成功");
					LanremexService.instance().loadEnterpriseDatas();
					break;
				case UPDATE_FAILED:
					progressDialog.dismiss();
					displayCustomToast("同步数据失败");
					break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	public static UpdateContactsFromServer getInstance(Context context){
		// Builds a new object on every call instead of returning a shared one.
		return new UpdateContactsFromServer(context);
	}

	public UpdateContactsFromServer(Context context) {
		this.context = context;
	}

	public void updateDataFromServer() {
	}

	private URLConnection getConnectionFromServer() {
		URLConnection connection = null;
		String domain = PreferencesUtil.getDomain();
		String urlStr = "http://"+domain+":8080/wms/ajax.do";
		
		try {
			URL url = new URL(urlStr);
			connection = url.openConnection();
			// The 3000 ms limit covers only connecting; no read timeout is set here.
			connection.setConnectTimeout(3000);
			// Setting doOutput lets the connection send a request body, so the form written in
			// getJsonDataFromServer goes out as a POST.
			connection.setDoOutput(true);
			
			connection.connect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			connection = null;
		} catch (IOException e) {
			e.printStackTrace();
			connection = null;
		}
		return connection;
	}
	
	private String getJsonDataFromServer(String type){
		String userno = PreferencesUtil.getUsername();
		String password = PreferencesUtil.getPassword();
		
		URLConnection connection = getConnectionFromServer();
		if (connection == null) {
			displayCustomToast("连接服务器失败");
			return null;
		}
		String jsonData = null;
		try {
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			// "department" selects loadDepartments and "employee" selects loadUsers. Any other
			// type sends only the credentials, with no do parameter.
			if(type.equals("department")){
				out.print("do=loadDepartments&");
			} else if (type.equals("employee")){
				out.print("do=loadUsers&");
			}
			out.print("userno=" + URLEncoder.encode(userno, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
			out.flush();
			out.close();
			
			// 接收服务器返回的json数据
			Scanner in = new Scanner(connection.getInputStream(), "GBK");
			StringBuffer data = new StringBuffer();
			while (in.hasNextLine()) {
				data.append(in.nextLine());
				data.append("\n");
			}
			in.close();
			
			jsonData = new String(data);
		} catch (IOException e) {
			// Any IO failure while writing the form or reading the reply shows this toast and
			// leaves jsonData null.
			displayCustomToast("服务器没有该业务");
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
	public void displayCustomToast(final String info) {
		// Posting to the Handler lets this be called from a worker thread, and the toast is shown
		// on the Handler's thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(context, info, Toast.LENGTH_LONG).show();
			}
		});
	}
}
