/*
 * Callback with two overloads, delivering a result as text or as JSON.
 */
package com.selnolio.lpmobilead.util;

import org.json.JSONObject;

public interface CallbackResult {
	public void result(String sValue);
	public void result(JSONObject data);
}
