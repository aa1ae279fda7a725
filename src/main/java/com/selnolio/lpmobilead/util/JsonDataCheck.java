/*
 * Wraps a JSONObject with getters that do not throw: a missing or unusable key is logged through
 * LPLog.e and yields 0 or an empty string.
 */
package com.selnolio.lpmobilead.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataCheck {
	JSONObject jsonObject;
	
	public JsonDataCheck(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	public int getInt(String key) {
		int num = 0;
		try {
			num = jsonObject.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace(); LPLog.e(key+" is null or not a number"); 
		}
		return num;
	}
	
	public String getString(String key) {
		String str = "";
		// Checking has first lets a missing key be logged without a stack trace.
		if(!jsonObject.has(key)) {
			 LPLog.e(key+" = null"); 
		} else {
			try {
				str = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace(); LPLog.e(key+" = null"); 
			}
		}
		return str;
	}
	
}
