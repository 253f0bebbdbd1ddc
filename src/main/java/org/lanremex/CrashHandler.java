/*
 * Handles uncaught exceptions by writing a crash report, with the stack trace plus device model,
 * OS release and build fingerprint, to a timestamped log file on external storage. It then passes
 * the exception to whichever default handler existed when it was constructed. It must therefore be
 * constructed before being installed as the default, or it would pass exceptions to itself.
 */
package org.lanremex;

import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public CrashHandler(){
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		StackTraceElement[] trace = ex.getStackTrace();
		// Device details are appended as three extra pseudo-frames with line number -1, so they
		// print along with the trace.
		StackTraceElement[] trace2 = new StackTraceElement[trace.length + 3];
		System.arraycopy(trace, 0, trace2, 0, trace.length);
		trace2[trace.length + 0] = new StackTraceElement("Android", "MODEL",
				Build.MODEL, -1);
		trace2[trace.length + 1] = new StackTraceElement("Android", "VERSION",
				Build.VERSION.RELEASE, -1);
		trace2[trace.length + 2] = new StackTraceElement("Android",
				"FINGERPRINT", Build.FINGERPRINT, -1);
		// This changes the throwable itself, so the delegated default handler also sees the extra
		// frames.
		ex.setStackTrace(trace2);
		ex.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		
		// Without mounted external storage no log is written, and only the delegation below
		// happens.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			CharSequence timestamp = DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis());
			String logDirPath = FileUtils.getLogDirectoryPath();
			File logdir = new File(logDirPath);
			if(!logdir.exists()) {
				logdir.mkdirs();
			}
			// The path is concatenated directly, so the log directory path must end with a
			// separator. The name is the timestamp in yyyyMMdd_HHmmss form plus ".log".
			String logfile = logDirPath + timestamp + ".log";
			
			writeLog(stacktrace, logfile);
		}
		
		// Delegating keeps the platform's normal crash handling after the log is written.
		defaultUEH.uncaughtException(thread, ex);
	}

	/**
	 * Creates the file if missing and gives up quietly if that fails; FileOutputStream overwrites
	 * any existing content. I/O errors are printed, not thrown, so a failed write never stops the
	 * delegation.
	 */
	private void writeLog(String loginfo, String logfile) {
		FileOutputStream fout = null;
		OutputStreamWriter sout = null;
		BufferedWriter bw = null;
		try {
			File file = new File(logfile);
			if(!file.exists()) {
				if(!file.createNewFile()) {
					return;
				}
			}
			
			fout = new FileOutputStream(logfile);
			sout = new OutputStreamWriter(fout);
			bw = new BufferedWriter(sout);
			bw.write(loginfo);
			bw.flush();
			bw.newLine();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each close is null-guarded because construction may have stopped partway.
			try {
				if(bw != null) {
					bw.close();
				}
				if(sout != null) {
					sout.close();
				}
				if(fout != null) {
					fout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
