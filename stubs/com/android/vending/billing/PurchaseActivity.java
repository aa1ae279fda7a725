// Stand-in for Google Play's purchase screen (part of the Play Store app, not served by any
// registry), the screen behind the BUY_INTENT that IInAppBillingService.getBuyIntent hands out.
// Nothing can be paid here: it ends at once as if the user cancelled, RESULT_CANCELED with
// RESPONSE_CODE 1 (BILLING_RESPONSE_RESULT_USER_CANCELED), and no purchase comes into being.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent w_data = new Intent();
        w_data.putExtra("RESPONSE_CODE", IInAppBillingService.Stub.BILLING_RESPONSE_RESULT_USER_CANCELED);
        // Never the RESULT_OK with INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE that Google Play
        // returns after a payment.
        setResult(RESULT_CANCELED, w_data);
        finish();
    }
}
