/*
 * Sells heart packages through the Play in-app billing service and has the server credit each
 * purchase. onCreate binds the billing service and starts IabHelper setup; checkOwned runs once,
 * after whichever of the two finishes last, and queues purchases that are owned but not yet
 * consumed. buyPoint launches the purchase flow and onActivityResult queues its result.
 * addPurchase and sendNext then report the queued purchases to Net.boughtHeartPoint one at a time
 * and consume each one that the server credited. The shown heart balance is refreshed on resume
 * and after every credit.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.ChargeDirectActivity;
import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Heart shop inside MainActivity: shows Me.Heart, sells the heart packages "heart_<n>" through
 * Play billing (credited by Net.boughtHeartPoint, then consumed) and opens ChargeDirectActivity
 * for a bank transfer. Owned, unconsumed purchases are credited when the shop opens.
 */
public class ShopFragment extends Fragment {

    /**
     * Request code of the purchase flow; MainActivity hands results with this code to the
     * current fragment.
     */
    private static final int INAPP_PROCESS = 1001;

    /**
     * Play product codes of the 51, 104, 540 and 1100-heart packages (the same packages as
     * ChargeDirectActivity; ShopEventActivity sells them as "heart_5" and so on), and their rows.
     */
    private static final int[] PACKS = {5, 10, 50, 100};
    /**
     * ROWS[i] sells PACKS[i], so both arrays must keep the same order and length; the click loop
     * iterates over ROWS.length.
     */
    private static final int[] ROWS = {R.id.shop_frag_ll_51, R.id.shop_frag_ll_104, R.id.shop_frag_ll_540, R.id.shop_frag_ll_1100};

    private ApplicationSetting m_app;
    private TextView m_txtHeart;

    /**
     * Only used to learn when billing setup has finished; purchases, queries and consumption go
     * through mService directly.
     */
    private IabHelper mHelper;
    /**
     * Set when the service connects and cleared on disconnect; buying and consuming need it to be
     * non-null.
     */
    private IInAppBillingService mService;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that exists.
     */
    private boolean m_bBound = false;
    /**
     * Set when setup finishes, even if it failed, so checkOwned can still run with the bound
     * service.
     */
    private boolean m_bSetupDone = false;
    /**
     * Makes the owned-purchase check run at most once per fragment instance.
     */
    private boolean m_bOwnedChecked = false;

    /**
     * Purchases waiting for the server, each {purchaseData, signature}. They are sent one after
     * the other, because every Net request cancels the one before it.
     */
    private ArrayList<String[]> m_arrPending = new ArrayList<String[]>();
    /**
     * True while a boughtHeartPoint request is in flight; addPurchase starts sendNext only when it
     * is false.
     */
    private boolean m_bSending = false;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // This callback and setup completion can arrive in either order; checkOwned waits
            // until both have happened.
            checkOwned();
        }
    };

    public static ShopFragment newInstance() {
        return new ShopFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        // Billing is started in onCreate, so it runs once per fragment instance rather than once
        // per view.
        initInapp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_shop, container, false);

        m_txtHeart = (TextView) w_view.findViewById(R.id.shop_frag_txt_heart);
        for (int i = 0; i < ROWS.length; i++) {
            // Copied into a final local so each row's listener keeps its own pack code.
            final int w_nPack = PACKS[i];
            w_view.findViewById(ROWS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyPoint(w_nPack);
                }
            });
        }
        w_view.findViewById(R.id.shop_frag_btn_direct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChargeDirectActivity.class));
            }
        });
        return w_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows Me.Heart each time the shop becomes visible.
        showHeart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_bBound) {
            getActivity().unbindService(mServiceConn);
            m_bBound = false;
        }
    }

    private void showHeart() {
        if (m_txtHeart != null) {
            // %,d groups thousands with the default locale's separator; for example, 1100 is shown
            // as "1,100" in an English locale.
            m_txtHeart.setText(String.format("%,d", m_app.getMe().Heart));
        }
    }

    private void toast(int p_StringId) {
        if (isAdded()) {
            Toast.makeText(getActivity(), getString(p_StringId), Toast.LENGTH_LONG).show();
        }
    }

    private void initInapp() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the service intent explicit, which bindService requires on
        // newer Android releases.
        serviceIntent.setPackage("com.android.vending");
        m_bBound = getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mHelper = new IabHelper(getActivity(), m_app.getInapp());
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A setup failure only shows a toast; the flag below is still set, so checkOwned
                // can run once the service is bound.
                if (!result.isSuccess()) {
                    toast(R.string.shop_err_process);
                }
                m_bSetupDone = true;
                checkOwned();
            }
        });
    }

    /**
     * Once setup has finished and the service is bound: credits purchases that are owned but were
     * never consumed.
     */
    private void checkOwned() {
        // The flag is set before the remote call, so a second trigger never repeats the check,
        // even when the query fails or returns nothing.
        if (!m_bSetupDone || mService == null || m_bOwnedChecked) return;
        m_bOwnedChecked = true;

        Bundle w_ownedItems;
        try {
            // Billing API version 3, item type "inapp" and a null continuation token, so only the
            // first page of owned items is read.
            w_ownedItems = mService.getPurchases(3, m_app.getPackageName(), "inapp", null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A RESPONSE_CODE of 0 is billing's success code; anything else leaves the owned items for
        // a later shop visit.
        if (w_ownedItems == null || w_ownedItems.getInt("RESPONSE_CODE") != 0) return;

        ArrayList<String> w_purchaseDataList = w_ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> w_signatureList = w_ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
        if (w_purchaseDataList == null) return;

        for (int i = 0; i < w_purchaseDataList.size(); i++) {
            // A missing or short signature list gives null here, which addPurchase then replaces.
            String w_signature = (w_signatureList != null && i < w_signatureList.size()) ? w_signatureList.get(i) : null;
            addPurchase(w_purchaseDataList.get(i), w_signature);
        }
    }

    private void buyPoint(int p_nPack) {
        if (mService == null) {
            toast(R.string.shop_err_process);
            return;
        }
        // The product id carries the package code, e.g. "heart_5"; the code is the payload.
        String w_strItemId = "heart_" + p_nPack;
        try {
            // The pack code, for example "5", is passed as the developer payload.
            Bundle w_buyIntentBundle = mService.getBuyIntent(3, m_app.getPackageName(), w_strItemId, "inapp", String.valueOf(p_nPack));
            PendingIntent w_pendingIntent = (w_buyIntentBundle == null) ? null : (PendingIntent) w_buyIntentBundle.getParcelable("BUY_INTENT");
            // A non-zero response code or a missing BUY_INTENT ends with a failure toast and no
            // purchase flow.
            if (w_buyIntentBundle.getInt("RESPONSE_CODE") != 0 || w_pendingIntent == null) {
                toast(R.string.shop_err_fail);
                return;
            }
            // Launched from the activity with request code INAPP_PROCESS, so the result reaches
            // the activity first; no fill-in extras or flags are given.
            getActivity().startIntentSenderForResult(w_pendingIntent.getIntentSender(), INAPP_PROCESS, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException | NullPointerException e) {
            e.printStackTrace();
            toast(R.string.shop_err_fail);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed purchase flow that returned data is queued; cancellations and other
        // request codes are ignored.
        if (requestCode == INAPP_PROCESS && resultCode == Activity.RESULT_OK && data != null) {
            addPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
    }

    private void addPurchase(String p_PurchaseData, String p_Signature) {
        // A result without purchase data is ignored.
        if (p_PurchaseData == null) return;
        // A missing signature is replaced by a fixed string before queuing.
        m_arrPending.add(new String[]{p_PurchaseData, (p_Signature != null) ? p_Signature : "DataSignature"});
        // If a request is already running, the queue is picked up by its sendNext chain instead.
        if (!m_bSending) sendNext();
    }

    /**
     * Reports the next pending purchase to the server; it is consumed after the server accepted
     * it (or answered 999, already credited), otherwise it stays owned for a later retry.
     */
    private void sendNext() {
        // Stops on an empty queue or after detach and clears m_bSending, so the next addPurchase
        // restarts the chain; after a detach, the remaining items stay queued.
        if (m_arrPending.isEmpty() || !isAdded()) {
            m_bSending = false;
            return;
        }
        m_bSending = true;
        // Oldest purchase first.
        String[] w_purchase = m_arrPending.remove(0);

        final String w_strPurchaseToken;
        try {
            // Consuming needs the purchaseToken from the purchase JSON; if it cannot be read, the
            // entry is dropped with a toast and the chain moves on.
            w_strPurchaseToken = new JSONObject(w_purchase[0]).getString("purchaseToken");
        } catch (JSONException e) {
            toast(R.string.shop_err_restart);
            sendNext();
            return;
        }

        m_app.getWeb().boughtHeartPoint(getActivity(), m_app.getMe().UserId, w_purchase[0], w_purchase[1], new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.BoughtHeartResult w_result = (Net.BoughtHeartResult) p_result;
                // The server's total replaces the local count rather than being added to it.
                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().save(m_app);
                showHeart();
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.scr_shop_buy_ok, w_result.PurchasedHeart), Toast.LENGTH_LONG).show();
                }
                // Consumed only after the server has credited it, so a purchase whose report fails
                // stays owned and is found again by checkOwned on a later visit.
                consume(w_strPurchaseToken);
                sendNext();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // Code 999 is taken as already credited: the purchase is consumed without a toast.
                if (p_ErrCode == 999) {
                    consume(w_strPurchaseToken);
                } else {
                    toast(R.string.shop_err_restart);
                }
                // The chain continues whatever the outcome, so one failed purchase does not block
                // the ones after it.
                sendNext();
            }
        });
    }

    private void consume(final String p_strPurchaseToken) {
        // Copied to a local so the thread uses the service seen at call time even if
        // onServiceDisconnected clears the field; consumePurchase is a blocking remote call and
        // therefore runs off the main thread.
        final IInAppBillingService w_service = mService;
        if (w_service == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    w_service.consumePurchase(3, m_app.getPackageName(), p_strPurchaseToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
