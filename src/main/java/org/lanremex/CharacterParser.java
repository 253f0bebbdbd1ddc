/*
 * One shared instance holds a single pinyin output format. Every public method walks the string
 * one char at a time through getCharPinYin, so char i of the input always maps to item i of the
 * output. That keeps initials, per-char pinyin lengths and T9 digits aligned with each other and
 * with the name.
 */
package org.lanremex;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音. Each char of a name is one word: a Chinese char gives its first reading in lower case
 * without tone ("张" gives "zhang"), any other char gives itself in lower case. So the initials
 * have one letter per char of the name, and T9 digits keep the length of the text they come from.
 */
public class CharacterParser {
	private static CharacterParser instance;
	/**
	 * The index is letter minus 'a' on a standard phone keypad. For example, 's' is index 18,
	 * giving '7', and 'z' is index 25, giving '9'.
	 */
	private static final String T9_KEYS = "22233344455566677778889999";
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	/**
	 * Created lazily; synchronized so two threads cannot build two instances.
	 */
	public static synchronized CharacterParser getInstance() {
		if (instance == null)
			instance = new CharacterParser();
		return instance;
	}

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so '女' gives "nv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** 单个字符的拼音, e.g. '三' gives "san", 'A' gives "a" */
	private String getCharPinYin(char c) {
		try {
			// Chars with several readings get only the first one. Non-Chinese chars return null
			// from the library and fall through to the lowercase char.
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (all != null && all.length > 0 && !all[0].isEmpty())
				return all[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
		}
		// The result is never empty, so charAt(0) in getPinyinInitial always has a char to take.
		return String.valueOf(Character.toLowerCase(c));
	}

	/** 全拼, "张三" gives "zhangsan" */
	public String getStringPinYin(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++)
			sb.append(getCharPinYin(str.charAt(i)));
		return sb.toString();
	}

	/** 首字母, one per char: "张三" gives "zs" */
	public String getPinyinInitial(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++)
			sb.append(getCharPinYin(str.charAt(i)).charAt(0));
		return sb.toString();
	}

	/** 每个字的拼音长度, comma separated: "张三" gives "5,3" */
	public String getPinyinNumberPerWord(String str) {
		// The lengths let a caller map a position in the full pinyin back to its char. For
		// example, "zhangsan" splits as 5 and 3, so index 6 falls in "三".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(getCharPinYin(str.charAt(i)).length());
		}
		return sb.toString();
	}

	/** 字母转九宫格数字, one digit per letter; other chars stay: "zs" gives "97" */
	public String getT9NumberForString(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = Character.toLowerCase(str.charAt(i));
			// Digits and other non-letters are copied unchanged, so the output is always as long
			// as the input.
			sb.append(c >= 'a' && c <= 'z' ? T9_KEYS.charAt(c - 'a') : str.charAt(i));
		}
		return sb.toString();
	}
}
