/*
 * Sets the application-wide instance, starts the utility helpers, installs a crash handler and
 * registers a receiver for screen on and off. Activities register through addActivity and
 * removeActivity, which ignore duplicates and unknown entries. exit finishes every tracked
 * activity, stops LanremexService, clears the cache and ends the process.
 */
package org.lanremex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LanremexApplication extends Application {
	
	private static LanremexApplication instance;
	private List<Activity> mList;
	public static LanremexApplication getInstance() {
		return instance;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this runs.
		instance = this;
		System.out.println("......LanremexApplication.onCreate");
		FileUtils.init(this);
		Thread. setDefaultUncaughtExceptionHandler(new CrashHandler());
		registerPhoneScreenStateChangedReceiver();
		PreferencesUtil.init(this);
		ToastUtil.init(this);
		NetWorkUtils.init(this);
		URLConnUtils.init(this);
		
	}
	
	private void registerPhoneScreenStateChangedReceiver() {
		KeepAliveReceiver receiver = new KeepAliveReceiver();
		IntentFilter filter = new IntentFilter();
		// Screen on and off are registered at runtime through registerReceiver, not in the
		// manifest.
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("android.intent.action.SCREEN_ON");
		registerReceiver(receiver, filter);
	}
	
	public synchronized void addActivity(Activity activity){
		if(mList==null)
			mList = new ArrayList<Activity>();
		if(!mList.contains(activity)){
			mList.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity){
		if(mList!=null&&mList.contains(activity))
			mList.remove(activity);
	}
	
	public void exit() {
		try {
			if(mList != null) {
			    Iterator<Activity> iter=mList.iterator();
				while(iter.hasNext()){
					Activity activity = iter.next();
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LanremexService.class));
			CacheUtils.clearCache();
			
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		System.out.println("......LanremexApplication.onTermainate");
		System.gc();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.out.println("......LanremexApplication.onLowMemory");
		System.gc();
	}
	
}
