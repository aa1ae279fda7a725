// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm, not served
// by any registry): passes each GCM broadcast on to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent w_service = new Intent(intent);
        w_service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // Unlike the real receiver, no wake lock is held while the service runs.
        context.startService(w_service);
    }
}
