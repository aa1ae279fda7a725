// Stand-in for SmackAndroid of smack-android 4.0.x (not served by any registry): on the JVM,
// smack-core needs no Android set-up, so init only hands back an instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid s_instance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context ctx) {
        if (s_instance == null) {
            s_instance = new SmackAndroid();
        }
        return s_instance;
    }
}
