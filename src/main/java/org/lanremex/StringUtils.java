/*
 * Small string checks and conversions; the regex helpers all go through isStringMatchRegExp, which
 * compiles the pattern on each call and requires the whole input to match.
 */
package org.lanremex;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static boolean isTextEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	public static String getStringSplitByCommaSymbol(List<Integer> list) {
		if(list == null || list.isEmpty())
		{
		    return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (Integer i : list) {
			buffer.append(i.intValue() + ",");
		}
		// Drops the trailing comma left by the loop, so [1, 2, 3] becomes 1,2,3.
		buffer.deleteCharAt(buffer.length() - 1);
		return buffer.toString();
	}
	
	public static String deleteStrNewLine(String str) {
	    if(str != null) {
	        return str.replaceAll("(\r\n|\n|\n\r)", "");
	    }
		return str;
	}
	
	public static boolean isStringMatchRegExp(String regExp, String input) {
		Pattern pattern = Pattern.compile(regExp);
		Matcher m = pattern.matcher(input);
		return m.matches();
	}
	
	public static boolean isMobileNumber(String strNumber) {
		return isStringMatchRegExp("^((13[0-9])|(15[^4,\\D])|(170)|(18[0,5-9]))\\d{8}$", strNumber);
	}
	
	/**
	 * All three must hold: Abcdefgh passes, while Abcdefghi fails because isLength8 demands
	 * exactly eight characters, not at least eight.
	 */
	public static boolean isPwdMatched(String pwd) {
		return isHaveLowerCaseLetter(pwd) && isHaveCapitalLetter(pwd) && isLength8(pwd);
	}
	
	public static boolean isHaveLowerCaseLetter(String pwd) {
		return isStringMatchRegExp(".*[a-z].*", pwd);
	}
	
	public static boolean isHaveCapitalLetter(String pwd) {
		return isStringMatchRegExp(".*[A-Z].*", pwd);
	}
	
	public static boolean isLength8(String pwd) {
		return isStringMatchRegExp("^.{8}$", pwd);
	}
}
