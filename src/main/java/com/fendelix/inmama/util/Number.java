/*
 * Shortens a digit string for display by length: up to four characters are kept, five to eight
 * become a W count, and nine or ten a 亿 count.
 */
package com.fendelix.inmama.util;

public class Number {

	/**
	 * 此方法用来变更数字的显示位数
	 * */
	public static String toChinese(String num) {
		String result = "";
		switch (num.length()) {
		case 1:
			result = num;
			break;
		case 2:
			result = num;
			break;
		case 3:
			result = num;
			break;
		case 4:
			result = num;
			break;
		case 5:
			result = num.substring(0, 1) + "." + num.substring(1, 2) + "W";
			break;
		case 6:
			// Dropped digits are cut off, not rounded, so 129999 gives 12.9W.
			result = num.substring(0, 2) + "." + num.substring(2, 3) + "W";
			break;
		case 7:
			result = num.substring(0, 3) + "." + num.substring(3, 4) + "W";
			break;
		case 8:
			result = num.substring(0, 4) + "W";
			break;
		case 9:
			result = num.substring(0, 1) + "." + num.substring(1, 4) + "亿";
			break;
		case 10:
			result = num.substring(0, 2) + "." + num.substring(2, 4) + "亿";
			break;
		default:
			// An empty string or one longer than ten characters lands here; num must not be null.
			result = "暂无数据";
			break;
		}
		return result;
	}
}
