/*
 * Reads the Play Store install-referrer broadcast and stores its three '#'-separated parts on the
 * application object as referrer class, numeric id and code. Any other action leaves the stored
 * values untouched. A missing extra or a non-numeric id also stores nothing, since the parse runs
 * before any setter and every exception is caught and printed.
 */
package com.melrazo.chat.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrazo.chat.ApplicationSetting;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            try {
                // A referrer of "web#42#abc" gives class "web", id 42 and code "abc"; parts after
                // the third are ignored, and a missing extra throws and is caught.
                String[] w_arrParams = intent.getStringExtra("referrer").split("#");
                if (w_arrParams.length < 3) {
                    return;
                }

                String w_strReferrerClass = w_arrParams[0];
                int w_nReferrerId = Integer.parseInt(w_arrParams[1]);
                String w_strReferrerCode = w_arrParams[2];

                ApplicationSetting w_app = (ApplicationSetting)context.getApplicationContext();
                w_app.setReferrerClass(w_strReferrerClass);
                w_app.setReferrerId(w_nReferrerId);
                w_app.setReferrerCode(w_strReferrerCode);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
