/*
 * Builds app storage paths from a Context saved once by init, which must run before any path
 * method. Per-user directories sit under internal storage and are created on demand. The database
 * and config folders sit inside the current user's directory, while the log and message folders
 * sit under external app storage.
 */
package org.lanremex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	private static Context context;

	private static String appFilePath;

	public static void init(Context c) {
		context = c;
		appFilePath = context.getExternalFilesDir("/").getAbsolutePath();
	}

	public static String getDatabaseDirectoryPath() {
		// Calling this creates the user directory through getUserFileDirPath, but it does not
		// create the database folder itself.
		return getCurrentUserFileDirPath() + "/database" + "/";
	}

	public static String getConfigDirectoryPath() {
		return getCurrentUserFileDirPath() + "/config" + "/";
	}

	public static String getLogDirectoryPath() {
		return appFilePath + "/log/";
	}

	public static String getMessageSendDirectoryPath() {
		return appFilePath + "/message/send/";
	}

	public static String getMessageReceiveDirectoryPath() {
		return appFilePath + "/message/receive/";
	}

	public static String getUserFileDirPath(String username) {
		String path = context.getFilesDir().getAbsolutePath();
		String userFilePath = path + "/" + username + "/";
		File file = new File(userFilePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return userFilePath;
	}


	public static String getCurrentUserFileDirPath() {
		return getUserFileDirPath(PreferencesUtil.getUsername());
	}

	/**
	 * Builds the same path as getUserFileDirPath but only checks it and never creates anything.
	 */
	public static boolean isUserFileDirPathExist(String username) {
		String path = context.getFilesDir().getAbsolutePath();
		String userFilePath = path + "/" + username + "/";
		File file = new File(userFilePath);
		return file.exists();
	}
	
	/**
	 * Reads the emoji asset line by line as UTF-8 using the given context; a read error returns
	 * null instead of a list.
	 */
	public static List<String> getEmojiFile(Context context) {
		try {
			List<String> list = new ArrayList<String>();
			InputStream in = context.getResources().getAssets().open("emoji.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			String line = null;

			while ((line = br.readLine()) != null) {
				list.add(line);
			}
			br.close();
			return list;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
