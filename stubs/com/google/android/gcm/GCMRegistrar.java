// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm, not served by any
// registry) and for the push service behind it: register answers at once with the registration
// broadcast that the app's GCMBroadcastReceiver hands to GCMIntentService.onRegistered, carrying a
// token made here.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /**
     * senderIds is ignored here; the real registrar passes them to the GCM service in its sender
     * extra.
     */
    public static void register(Context context, String... senderIds) {
        String w_strPackage = context.getPackageName();
        Intent w_intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        w_intent.setPackage(w_strPackage);
        w_intent.addCategory(w_strPackage);
        w_intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "gcm-" + UUID.randomUUID());
        context.sendBroadcast(w_intent);
    }
}
