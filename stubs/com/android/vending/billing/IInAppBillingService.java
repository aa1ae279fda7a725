// Stand-in for Google Play's In-app Billing v3 AIDL interface (IInAppBillingService, not served by
// any registry). Stub.asInterface hands back an in-process service that answers "unpaid": no owned
// purchases, and a buy intent whose purchase screen (PurchaseActivity) ends RESULT_CANCELED, as
// when the user backs out of Play's purchase dialog. Only a test may add an owned purchase, with
// Stub.addPurchase.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The real Play interface also declares methods such as isBillingSupported and getSkuDetails,
 * which this stub leaves out.
 */
public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        static final int BILLING_RESPONSE_RESULT_OK = 0;
        static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
        static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

        /** One owned purchase: its type ("inapp"/"subs"), data JSON, signature and token. */
        private static final class Purchase {
            String m_type;
            String m_sku;
            String m_data;
            String m_signature;
            String m_token;
        }

        private static final ArrayList<Purchase> s_purchases = new ArrayList<Purchase>();
        private static final IInAppBillingService s_service = new LocalService();

        /** Returns the in-process service whatever the binder is (it may be null under tests). */
        public static IInAppBillingService asInterface(IBinder obj) {
            // Play's generated asInterface returns null for a null binder and otherwise a proxy
            // over it; this stub ignores obj and always returns the one shared LocalService.
            return s_service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * For tests only: makes the service report an owned purchase of p_type ("inapp" or
         * "subs"). p_purchaseDataJson is the purchase data JSON; its "purchaseToken" is what
         * consumePurchase removes it by, its "productId" is listed as the owned sku.
         */
        public static void addPurchase(String p_type, String p_purchaseDataJson, String p_signature) {
            Purchase w_purchase = new Purchase();
            try {
                JSONObject w_json = new JSONObject(p_purchaseDataJson);
                w_purchase.m_sku = w_json.optString("productId");
                w_purchase.m_token = w_json.optString("purchaseToken");
            } catch (JSONException e) {
                throw new IllegalArgumentException("purchase data is not JSON", e);
            }
            w_purchase.m_type = p_type;
            w_purchase.m_data = p_purchaseDataJson;
            w_purchase.m_signature = p_signature;
            synchronized (s_purchases) {
                s_purchases.add(w_purchase);
            }
        }

        /** For tests only: forgets every purchase added with addPurchase. */
        public static void clearPurchases() {
            synchronized (s_purchases) {
                s_purchases.clear();
            }
        }

        private static final class LocalService implements IInAppBillingService {

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                // As Play does: RESPONSE_CODE 0 and a BUY_INTENT for the purchase screen, which
                // here can only end cancelled. Play's service runs in its own process with its own
                // context; this in-process one uses the running application's.
                Context w_context = ActivityThread.currentApplication();
                Intent w_intent = new Intent(w_context, PurchaseActivity.class);
                w_intent.putExtra("sku", sku);
                w_intent.putExtra("type", type);
                w_intent.putExtra("developerPayload", developerPayload);
                Bundle w_bundle = new Bundle();
                // Unlike Play, which answers ITEM_ALREADY_OWNED (7) for an sku that is already
                // owned, this stub answers 0 whatever s_purchases holds, and it ignores apiVersion
                // and packageName.
                w_bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                w_bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(w_context, 0, w_intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return w_bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                ArrayList<String> w_skus = new ArrayList<String>();
                ArrayList<String> w_data = new ArrayList<String>();
                ArrayList<String> w_signatures = new ArrayList<String>();
                synchronized (s_purchases) {
                    for (Purchase w_purchase : s_purchases) {
                        if (w_purchase.m_type.equals(type)) {
                            w_skus.add(w_purchase.m_sku);
                            w_data.add(w_purchase.m_data);
                            w_signatures.add(w_purchase.m_signature);
                        }
                    }
                }
                // Play may split results across calls with INAPP_CONTINUATION_TOKEN; this stub
                // never sets one and ignores continuationToken, so every purchase of the type
                // comes back at once.
                Bundle w_bundle = new Bundle();
                w_bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                w_bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", w_skus);
                w_bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", w_data);
                w_bundle.putStringArrayList("INAPP_DATA_SIGNATURE", w_signatures);
                return w_bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (s_purchases) {
                    for (int i = 0; i < s_purchases.size(); i++) {
                        if (s_purchases.get(i).m_token.equals(purchaseToken)) {
                            s_purchases.remove(i);
                            return BILLING_RESPONSE_RESULT_OK;
                        }
                    }
                }
                return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            }

            @Override
            public IBinder asBinder() {
                // A generated proxy returns its remote binder here; this one returns null.
                return null;
            }
        }
    }
}
