/*
 * Writes each message at error level to the Android log, always under the tag "LPLog".
 */
package com.selnolio.lpmobilead.util;

import android.util.Log;

/** Error log of the lpmobilead utilities. */
public class LPLog {

    private static final String TAG = "LPLog";

    public static void e(String p_msg) {
        Log.e(TAG, p_msg);
    }
}
