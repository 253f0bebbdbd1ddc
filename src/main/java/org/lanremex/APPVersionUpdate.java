/*
 * Version checking runs in three hops. update() fetches the reply on the shared pool, then
 * checkVersion() and the dialogs run on the handler's thread. A confirmed download then goes back
 * to the pool in save(), which posts progress and the final result through the same handler. The
 * cancel button and the download loop share only the volatile cancelled flag. One object serves
 * one check and at most one download.
 */
package org.lanremex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 软件升级：向 BMS 服务器查询最新版本（version/load.do），其版本号高于已安装的 versionCode 时询问是否更新，
 * 更新则下载 apk/<apkname> 并交给系统安装。silent 为 true 时（启动时的检查）只在有新版本时出声。
 */
public class APPVersionUpdate {

	private final Context context;
	private final boolean silent;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object. All
	 * dialogs, toasts and progress updates are posted through it, so the object must be built on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The cancel button sets this on the UI thread, and the download loop reads it on a pool
	 * thread. Nothing here ever sets it back to false.
	 */
	private volatile boolean cancelled;

	public APPVersionUpdate(Context context, boolean silent) {
		this.context = context;
		this.silent = silent;
	}

	/** 服务器版本号高于已安装的版本号时才更新 */
	static boolean isNewer(int serverVerCode, int installedVerCode) {
		return serverVerCode > installedVerCode;
	}

	public void update() {
		// The POST blocks, so it runs on the pool. The reply may be null, and checkVersion treats
		// a null reply like any unusable reply.
		URLConnUtils.mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final String reply = URLConnUtils.httpsPost(StringPool.URL_GET_NEW_VERSION_INFO, null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						checkVersion(reply);
					}
				});
			}
		});
	}

	/**
	 * data is non-null only when the reply parses, its "result" is "success" and it has a "data"
	 * object. A parse error therefore ends up the same as no network, and silent suppresses that
	 * toast.
	 */
	private void checkVersion(String reply) {
		JSONObject data = null;
		try {
			JSONObject json = reply == null ? null : new JSONObject(reply);
			if (json != null && "success".equals(json.optString("result"))) {
				data = json.getJSONObject("data");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (data == null) {
			if (!silent) {
				ToastUtil.showShort(R.string.error_network_unreachable);
			}
			return;
		}
		// A reply without this key gives -1, which is never above an installed code (0 or more),
		// so no update is offered.
		int serverVerCode = data.optInt(StringPool.PARAM_UPDATE_NEW_VERSION_NAME, -1);
		if (isNewer(serverVerCode, getInstalledVerCode())) {
			showUpdateDialog(data.optString(StringPool.PARAM_UPDATE_NEW_VERSION_INFO),
					data.optString(StringPool.PARAM_UPDATE_APK_NAME));
		} else if (!silent) {
			ToastUtil.showShort(R.string.soft_update_no);
		}
	}

	/**
	 * The fallback of 0 means any positive server code counts as newer.
	 */
	private int getInstalledVerCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * The message is the soft_update_info text followed directly by the server's version text.
	 * "Later" only closes the dialog.
	 */
	private void showUpdateDialog(String verInfo, final String apkName) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.soft_update_title)
				.setMessage(context.getString(R.string.soft_update_info) + verInfo)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(apkName);
					}
				})
				.setNegativeButton(R.string.soft_update_later, null)
				.show();
	}

	/**
	 * The dialog ignores the back key, so the cancel button is the only way to stop the download.
	 * The file goes to the app's external files dir, or to internal storage when
	 * getExternalFilesDir returns null, as it does when external storage is unavailable.
	 */
	private void download(final String apkName) {
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setTitle(R.string.soft_updating);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMax(100);
		pd.setCancelable(false);
		pd.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.soft_update_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelled = true;
					}
				});
		pd.show();
		File dir = context.getExternalFilesDir(null);
		final File apk = new File(dir == null ? context.getFilesDir() : dir, apkName);
		URLConnUtils.mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// When save finishes, the dialog is dismissed on the main thread. Success hands
				// the file to the package installer through ACTION_VIEW; NEW_TASK is added because
				// context need not be an Activity. On failure the partial file is deleted, and a
				// toast appears only if the user did not cancel.
				final boolean ok = save(apk, pd);
				handler.post(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						if (ok) {
							context.startActivity(new Intent(Intent.ACTION_VIEW)
									.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} else {
							apk.delete();
							if (!cancelled) {
								ToastUtil.showShort("更新下载失败");
							}
						}
					}
				});
			}
		});
	}

	/** 下载到 apk，途中更新进度；取消或出错时为 false */
	private boolean save(File apk, final ProgressDialog pd) {
		// The path is the BMS host on port 8445, then /bms/, then the update path constant, then
		// the apk file name taken from the server reply.
		String url = "https://" + PreferencesUtil.getBmsAddress() + ":8445/bms/"
				+ StringPool.URL_GET_NEW_VERSION_UPDATE + apk.getName();
		HttpResponse response = URLConnUtils.getResponse(url, null);
		InputStream in = URLConnUtils.getInputStreamFromResponse(response);
		// A null stream covers every failed request, so nothing is written.
		if (in == null) {
			return false;
		}
		try {
			// The length is -1 or 0 when the server gives none; the progress bar then stays at 0
			// while the file still downloads.
			long total = response.getEntity().getContentLength();
			long done = 0;
			OutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int n;
			// The flag is checked before each read, so after a cancel at most the chunk already
			// read gets written.
			while (!cancelled && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				if (total > 0) {
					// The math is done in long, so done*100 cannot overflow for large files. For
					// example, 4,096,000 of 8,192,000 bytes gives 50. One runnable is posted per 8
					// KiB chunk.
					final int percent = (int) (done * 100 / total);
					handler.post(new Runnable() {
						@Override
						public void run() {
							pd.setProgress(percent);
						}
					});
				}
			}
			out.close();
			in.close();
			// A cancelled download still closes both streams but reports false, so the caller
			// deletes the partial file.
			return !cancelled;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
