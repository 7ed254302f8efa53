/*
 * Checks form fields and reports failures to the user. Each int overload loads its message
 * resource and delegates to the String overload, which compares the trimmed field text and, on
 * failure, focuses the field and shows the message as a long toast.
 */
package com.fendelix.inmama.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

public class VerifyUtil {
	/**
	 * 非空验证
	 * 
	 * @param context
	 * @param edtToVerify
	 * @param msgId
	 */
	public static boolean verifyNotEmpty(Context context, EditText edtToVerify, int msgId) {
		String msgToShow = context.getResources().getString(msgId);
		return verifyNotEmpty(context, edtToVerify, msgToShow);
	}

	/**
	 * Returns true only when the field holds non-whitespace text; a null field returns false
	 * without any toast.
	 */
	public static boolean verifyNotEmpty(Context context, EditText edtToVerify, String msgToShow) {
		boolean result = false;

		if (edtToVerify != null) {
			String verifyText = edtToVerify.getText().toString().trim();
			if (verifyText.length() > 0) {
				result = true;
			} else {
				edtToVerify.requestFocus();
				Toast.makeText(context, msgToShow, Toast.LENGTH_LONG).show();
				edtToVerify.requestFocus();
			}
		}

		return result;
	}

	/**
	 * 相同验证
	 * 
	 * @param context
	 * @param edtA
	 * @param edtB
	 * @param msgId
	 */
	public static boolean verifyEquals(Context context, EditText edtA, EditText edtB, int msgId) {
		String msgToShow = context.getResources().getString(msgId);
		return verifyEquals(context, edtA, edtB, msgToShow);
	}

	/**
	 * A null field on either side returns false silently; on a mismatch the focus goes to edtB,
	 * not edtA.
	 */
	public static boolean verifyEquals(Context context, EditText edtA, EditText edtB, String msgToShow) {
		boolean result = true;

		if (edtA != null && edtB != null) {
			String verifyTextA = edtA.getText().toString().trim();
			String verifyTextB = edtB.getText().toString().trim();
			if (!verifyTextA.equals(verifyTextB)) {
				edtB.requestFocus();
				Toast.makeText(context, msgToShow, Toast.LENGTH_LONG).show();
				edtB.requestFocus();
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * 指定字符串的相同验证
	 * 
	 * @param context
	 * @param edtToVerify
	 * @param targetString
	 * @param msgId
	 */
	public static boolean verifyEquals(Context context, EditText edtToVerify, String targetString, int msgId) {
		String msgToShow = context.getString(msgId);
		return verifyEquals(context, edtToVerify, targetString, msgToShow);
	}

	/**
	 * Only the field text is trimmed, not targetString, so a target of " abc" never matches; a
	 * null target always fails with the toast, while a null field returns false without one.
	 */
	public static boolean verifyEquals(Context context, EditText edtToVerify, String targetString, String msgToShow) {
		boolean result = false;

		if (edtToVerify != null) {
			String verifyText = edtToVerify.getText().toString().trim();
			if (verifyText.equals(targetString)) {
				result = true;
			} else {
				edtToVerify.requestFocus();
				Toast.makeText(context, msgToShow, Toast.LENGTH_LONG).show();
			}
		}

		return result;
	}
}
