// Stand-in for the media library's logger: forwards to android.util.Log.
package org.lanremex.mediastream;

public final class Log {
	private static String tag = "Lanremex";
	private static boolean enabled = true;

	/** Sets the tag and switch used by every later call. */
	public Log(String tag, boolean enabled) {
		Log.tag = tag;
		Log.enabled = enabled;
	}

	/** Each call joins its arguments; a leading Throwable goes after the text with its stack trace. */
	public static void i(Object... args) {
		out(android.util.Log.INFO, args);
	}

	public static void w(Object... args) {
		out(android.util.Log.WARN, args);
	}

	public static void e(Object... args) {
		out(android.util.Log.ERROR, args);
	}

	public static void d(Object... args) {
		out(android.util.Log.DEBUG, args);
	}

	private static void out(int level, Object[] args) {
		if (!enabled) return;
		Throwable t = args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
		StringBuilder sb = new StringBuilder();
		for (int k = t == null ? 0 : 1; k < args.length; k++) sb.append(args[k]);
		if (t != null) sb.append('\n').append(android.util.Log.getStackTraceString(t));
		android.util.Log.println(level, tag, sb.toString());
	}
}
