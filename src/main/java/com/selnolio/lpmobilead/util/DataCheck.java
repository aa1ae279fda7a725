/*
 * Static checks for form input: whole-string regex matches, email format and inclusive length
 * bounds, with overloads that read the text of EditText and TextView fields first.
 */
package com.selnolio.lpmobilead.util;

import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

public class DataCheck {

	
	public static boolean isCheck(String str, String SQS) {
		if (str.matches(SQS)) return true;
		return false;
	}
	
	/**
	 * The second field's text serves as the regex for the first field's text.
	 */
	public static boolean isCheck(EditText eText1, EditText eText2) {
		return isCheck(eText1.getText().toString(),eText2.getText().toString());
	}
	
	public static boolean isIdCheck(String str) {
		return isCheck(str,"^[0-9a-zA-Z]*$");
	}
	
	public static boolean isPwdCheck(String str) {
		// Needs a letter plus a listed symbol or a digit, 4 to 20 characters in all: "abcd" fails,
		// "abc1" passes.
		return isCheck(str,"^(?=.*[a-zA-Z]+)(?=.*[!@#$%^*+=-]|.*[0-9]+).{4,20}$");
	}
	
	public static boolean isMailCheck(String str) {
		return Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}
	
	/**
	 * Null input returns false rather than throwing.
	 */
	public static boolean isLengthCheck(String str, int min, int max) {
		if(str != null) {
			int len = str.length();
			if(len >= min && len <= max) return true ;
		}
		return false;
	}
	
	public static boolean isLengthCheck(EditText str, int min, int max) {
		if(str == null) return false;
		return isLengthCheck(str.getText().toString(), min, max);
	}
	
	public static boolean isLengthCheck(TextView str, int min, int max) {
		if(str == null) return false;
		return isLengthCheck(str.getText().toString(), min, max);
	}
	
	public static String isEtry(String data) {
		if(data == null) return "";
		return  data;
	}
}
