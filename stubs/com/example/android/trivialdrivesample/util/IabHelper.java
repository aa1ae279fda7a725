// Stand-in for IabHelper of Google's TrivialDrive in-app billing helper (not served by any
// registry). Setup succeeds only when a non-empty public key was given, otherwise it reports
// "billing unavailable". Like the real helper, the result arrives later on the main thread.
package com.example.android.trivialdrivesample.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    private final String m_strPublicKey;
    private boolean m_bDebugLog;

    /**
     * ctx is ignored here; the real helper keeps its application context to bind the billing
     * service.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        m_strPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        m_bDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult w_result;
        // Can run again here; the real helper throws IllegalStateException when it is already set
        // up.
        if (m_strPublicKey != null && m_strPublicKey.length() > 0) {
            w_result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } else {
            w_result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable.");
        }
        if (m_bDebugLog) {
            Log.d(TAG, "startSetup: " + w_result);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(w_result);
                }
            }
        });
    }
}
