/*
 * Callback that receives a Context and a string-to-string parameter map.
 */
package com.selnolio.lpmobilead.util;

import android.content.Context;

import java.util.Map;

public interface LPServiceCallback {
	 public void onReturn(Context context, Map<String, String> params);
}
