// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm, not served
// by any registry): an IntentService that hands each GCM intent to the matching callback.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context w_context = getApplicationContext();
        String w_strAction = intent.getAction();
        // Deleted-messages notices also reach onMessage here; the real class routes them to
        // onDeletedMessages.
        if (ACTION_RECEIVE.equals(w_strAction)) {
            onMessage(w_context, intent);
        } else if (ACTION_REGISTRATION.equals(w_strAction)) {
            String w_strRegId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String w_strError = intent.getStringExtra(EXTRA_ERROR);
            String w_strUnregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            if (w_strRegId != null) {
                onRegistered(w_context, w_strRegId);
            } else if (w_strUnregistered != null) {
                onUnregistered(w_context, w_strUnregistered);
            } else if (w_strError != null) {
                // Passed on at once here; the real class first retries SERVICE_NOT_AVAILABLE with
                // backoff.
                onError(w_context, w_strError);
            }
        }
    }
}
