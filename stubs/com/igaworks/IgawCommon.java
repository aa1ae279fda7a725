// Stand-in for the IGAWorks analytics SDK's IgawCommon (not served by any registry): session
// tracking calls that do nothing.
package com.igaworks;

import android.app.Activity;

public class IgawCommon {

    public static void startSession(Activity activity) {
    }

    public static void endSession() {
    }
}
