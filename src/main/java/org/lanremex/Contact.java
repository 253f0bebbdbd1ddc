/*
 * Holds one address-book entry together with pinyin forms of its display name: full pinyin,
 * initials, and digit forms of each used for T9 matching. The search methods test a typed keyword
 * against these forms, and getMatchedName works out which characters of displayName the keyword
 * covers. The constructor splits a comma-separated list of per-word digit lengths into
 * pinyinNumbersPerWord, which getIndexInWord uses to map a position in pinyinNum back to a
 * character index. Being Serializable lets a Contact be put into Intent extras, as the list view
 * and adapter do.
 */
package org.lanremex;

import java.io.Serializable;

import org.lanremex.core.LanremexFriend;

public class Contact implements Serializable {
	private LanremexFriend friend;
	private int id;
	private String name;
	private String company;
	private String number;
	private String email;
	private String address;
	/**
	 * Only the value 1 counts as favorited in isFavorited; any other int reads as not favorited.
	 */
	private int favorite;
	private String displayName;
	private String pinyin;
	private String pinyinNum;
	private String pinyinInitial;
	private String pinyinInitialNum;

	/**
	 * 存放每个单词对应的拼音号码的长度
	 */
	private String[] pinyinNumbersPerWord;

	public Contact() {
	}

	/**
	 * The last argument is the comma-separated per-word lengths; a null or empty value leaves
	 * pinyinNumbersPerWord null. The no-argument constructor never sets that array.
	 */
	public Contact(int id, String _name, String _company, String _number,
                   String _email, String _address, int _favorite, String _displayName,
                   String _pinyin, String _pinyinNum, String _pinyinInitial,
                   String pinyinInitialNum, String pinyinNumberPerWord) {
		this.id = id;
		this.name = _name;
		this.company = _company;
		this.number = _number;
		this.email = _email;
		this.address = _address;
		this.favorite = _favorite;
		this.displayName = _displayName;
		this.pinyin = _pinyin;
		this.pinyinNum = _pinyinNum;
		this.pinyinInitial = _pinyinInitial;
		this.pinyinInitialNum = pinyinInitialNum;

		initPinyinNumberPerWord(pinyinNumberPerWord);
	}

	/**
	 * 初始化每个单词的拼音号码
	 * 
	 * @param pinyinNumbers
	 *            每个单词的拼音号码使用逗号隔开
	 */
	private void initPinyinNumberPerWord(String pinyinNumbers) {
		// For example "5,3" becomes ["5","3"]; entries stay strings and are parsed later in
		// getIndexInWord.
		if (pinyinNumbers != null && !pinyinNumbers.isEmpty()) {
			pinyinNumbersPerWord = pinyinNumbers.split(",");
		}
	}

	public LanremexFriend getFriend() {
		return friend;
	}

	public void setFriend(LanremexFriend friend) {
		this.friend = friend;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isFavorited() {
		return favorite == 1;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getPinyinNum() {
		return pinyinNum;
	}

	public void setPinyinNum(String pinyinNum) {
		this.pinyinNum = pinyinNum;
	}

	public String getPinyinInitial() {
		return pinyinInitial;
	}

	public void setPinyinInitial(String pinyinInitial) {
		this.pinyinInitial = pinyinInitial;
	}

	public String getPinyinInitialNum() {
		return pinyinInitialNum;
	}

	public void setPinyinInitialNum(String pinyinInitialNum) {
		this.pinyinInitialNum = pinyinInitialNum;
	}

	public String getSortLetter() {
		// Precondition: pinyinInitial is non-null and non-empty, or substring throws. Example:
		// "zs" gives "Z", while "1a" gives "#".
		String sortLetter = pinyinInitial.substring(0, 1).toUpperCase();
		// 如果首字母不是A-Z，都用#表示
		if (!sortLetter.matches("[A-Z]")) {
			sortLetter = "#";
		}
		return sortLetter;
	}

	/**
	 * 普通模式检索
	 */
	public boolean isNormalSearchMatched(String keyword) {
		// A match is any one of: the keyword inside the initials; the keyword inside the full
		// pinyin while its first letter also appears among the initials; the keyword inside
		// displayName; or the keyword inside the number. Example: pinyin "zhangsan" with initials
		// "zs" matches "san" through the second clause.
		return (pinyinInitial != null && !pinyinInitial.isEmpty() && pinyinInitial
				.contains(keyword))
				|| (pinyin != null && !pinyin.isEmpty()
						&& pinyin.contains(keyword) && pinyinInitial != null && pinyinInitial
							.contains(keyword.substring(0, 1)))
				|| (displayName != null && !displayName.isEmpty() && displayName
						.contains(keyword))
				|| (number != null && !number.isEmpty() && number
						.contains(keyword));

	}

	/**
	 * T9模式检索
	 */
	public boolean isT9SearchMatched(String keyword) {
		// This is the digit-string counterpart of the normal search, tried in order: the phone
		// number, the initials' digits, then the full pinyin digits while the keyword's first
		// digit appears among the initials' digits.
		return (number != null && !number.isEmpty() && number
				.contains(keyword))
				|| (pinyinInitialNum != null && !pinyinInitialNum.isEmpty() && pinyinInitialNum
						.contains(keyword))
				|| (pinyinInitialNum != null && !pinyinInitialNum.isEmpty()
						&& pinyinNum != null && !pinyinNum.isEmpty()
						&& pinyinInitialNum.contains(keyword.substring(0, 1)) && pinyinNum
							.contains(keyword));

	}

	/**
	 * 获取匹配的人名字符串
	 */
	public String getMatchedName(String keyword) {
		// Returns "" when neither branch applies.
		int len = keyword.length();
		String matched = "";
		if (pinyinInitialNum != null && !pinyinInitialNum.isEmpty()
				&& pinyinInitialNum.contains(keyword)) {
			// One initial per character, so an index in pinyinInitialNum is also the index in
			// displayName. Example: initials "94" with keyword "4" gives substring(1, 2), the
			// second character.
			int startIndex = pinyinInitialNum.indexOf(keyword);
			int endIndex = startIndex + len;
			matched = displayName.substring(startIndex, endIndex);
		} else if (pinyinInitialNum != null && !pinyinInitialNum.isEmpty()
				&& pinyinNum != null && !pinyinNum.isEmpty()
				&& pinyinInitialNum.contains(keyword.substring(0, 1))
				&& pinyinNum.contains(keyword)) {
			// Maps the first and last matched digit to word indices, and adds 1 because
			// substring's end is exclusive. Example: lengths "5,3" and a 3-digit keyword found at
			// index 5 give digit positions 5 and 7. Both map to word 1, so the result is
			// substring(1, 2).
			int startPinyinIndex = pinyinNum.indexOf(keyword);
			int endPinyinIndex = startPinyinIndex + len - 1;
			int startIndex = getIndexInWord(startPinyinIndex);
			int endIndex = getIndexInWord(endPinyinIndex);
			matched = displayName.substring(startIndex, endIndex + 1);
		}
		return matched;

	}

	/**
	 * Returns the first word whose cumulative digit length exceeds index. With lengths ["5","3"],
	 * index 4 gives 0, index 5 gives 1, and index 8 gives -1. The running sum is rebuilt from zero
	 * for each i. A non-numeric entry makes Integer.valueOf throw NumberFormatException.
	 */
	private int getIndexInWord(int index) {
		int len = pinyinNumbersPerWord.length;
		for (int i = 0; i < len; i++) {
			int sum = 0;
			for (int j = 0; j <= i; j++) {
				sum += Integer.valueOf(pinyinNumbersPerWord[j]);
			}
			if (index < sum) {
				return i;
			}
		}
		return -1;
	}
}
