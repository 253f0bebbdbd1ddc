/*
 * One shared instance loads the code table lazily; every public entry calls getFileText first.
 * getExpressionString finds bracketed codes and overlays each known one with an ImageSpan.
 * Drawables are built once per code and size, then kept in CacheUtils' two caches. The table is
 * guarded by this instance's lock.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：把文字中的表情代码（如“[微笑]”）换成图片。代码与图片名的对照表是 assets/emoji.txt，每行“代码,图片名”。
 */
public class FaceConversionUtil {

	/**
	 * Matches one bracketed run with no inner brackets. "hi[微笑]!" yields "[微笑]", and "[[a]" yields
	 * "[a]".
	 */
	private static final Pattern FACE_CODE = Pattern.compile("\\[[^\\[\\]]+\\]");

	private static FaceConversionUtil instance;

	/** 表情代码 → drawable 名，按对照表的顺序 */
	private final Map<String, String> emojiMap = new LinkedHashMap<String, String>();

	public static synchronized FaceConversionUtil getInstance() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/**
	 * 读入对照表；已读入时直接返回。
	 */
	public synchronized void getFileText(Context context) {
		// An empty map means not loaded. If the file gives nothing, loading is retried on every
		// call.
		if (!emojiMap.isEmpty()) {
			return;
		}
		List<String> lines = FileUtils.getEmojiFile(context);
		if (lines == null) {
			return;
		}
		for (String line : lines) {
			// Splitting at the last comma lets a code itself contain commas: "[a,b],smile" gives
			// "[a,b]" and "smile". Lines with no comma or a leading comma are skipped.
			int comma = line.lastIndexOf(',');
			if (comma > 0) {
				emojiMap.put(line.substring(0, comma).trim(), line.substring(comma + 1).trim());
			}
		}
	}

	/**
	 * 文字中认识的表情代码换成图片，其余原样保留。isSmall 为 true 时用小图（会话列表）。
	 */
	public SpannableString getExpressionString(Context context, String str, boolean isSmall) {
		getFileText(context);
		SpannableString span = new SpannableString(str);
		Matcher m = FACE_CODE.matcher(str);
		while (m.find()) {
			Drawable d = getFaceDrawable(context, m.group(), isSmall);
			if (d != null) {
				span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	/** 表情面板用：对照表中的全部表情代码 */
	public synchronized List<String> getFaceCodes(Context context) {
		getFileText(context);
		// Returns a copy, so callers cannot change the table.
		return new ArrayList<String>(emojiMap.keySet());
	}

	/** 表情代码的图片资源 id，不认识的代码为 0 */
	public int getFaceResId(Context context, String code) {
		String name;
		synchronized (this) {
			name = emojiMap.get(code);
		}
		// getIdentifier returns 0 when no drawable has that name, so a table entry without an
		// image also gives 0.
		return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private Drawable getFaceDrawable(Context context, String code, boolean isSmall) {
		Drawable d = CacheUtils.getDrawableFromCache(code, isSmall);
		if (d == null) {
			int resId = getFaceResId(context, code);
			if (resId == 0) {
				return null;
			}
			d = context.getResources().getDrawable(resId);
			// 18 dp for small and 24 dp otherwise. At density 2.0 that is 36 or 48 px.
			int size = (int) (context.getResources().getDisplayMetrics().density * (isSmall ? 18 : 24));
			// ImageSpan draws with these bounds. The cached drawable is reused by later spans with
			// the same bounds.
			d.setBounds(0, 0, size, size);
			(isSmall ? CacheUtils.cache_small_drawable : CacheUtils.cache_drawable).put(code, d);
		}
		return d;
	}
}
