/*
 * Runs a shop screen where the user buys heart items and subscriptions through the in-app billing
 * service and reports each purchase to the app's server. onCreate binds the billing service and
 * starts an IabHelper whose setup callback runs consumeAll, which replays every owned purchase to
 * the server. Button taps call buyPoint, which launches the billing purchase flow, and
 * onActivityResult picks up its result. Purchase data and signatures reach the server through
 * buyHeart for one-off items, which are consumed afterwards by purchase token, or buyAutoHeart for
 * subscriptions. The user's Heart and Coin counts live on the shared object from m_app.getMe(),
 * which refreshItem, coinToHeart and the server callbacks update along with the two text views.
 */
package com.melrazo.chat.ui;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.fragment.OkDialogFragment;
import com.melrazo.chat.ui.fragment.YorNDialogFragment;
import com.melrazo.chat.util.Util;
import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.selnolio.lpmobilead.LPSession;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the yes/no and OK dialog results; only a yes answer has an effect, converting coins
 * through coinToHeart.
 */
public class ShopEventActivity extends FragmentActivity implements YorNDialogFragment.OnDialogYorNInputListener,
        OkDialogFragment.OnDialogOkInputListener {

    /**
     * Application object cast from getApplicationContext; it supplies the current user (getMe),
     * the server client (getWeb) and the key handed to IabHelper (getInapp).
     */
    private ApplicationSetting m_app;

    /**
     * Tag and flag passed with every Util.DebugLog call in this class.
     */
    private static final String TAG = "ShopFragment";
    private static final boolean ISTAG = true;

    private TextView m_txtHeart;
    private TextView m_txtCoin;
    private LinearLayout w_btn_Heart_51;
    private LinearLayout w_btn_Heart_104;
    private LinearLayout w_btn_Heart_540;
    private LinearLayout w_btn_Heart_1100;
    private LinearLayout w_btn_Heart_2240;

    private String m_strVipLevel;

    private boolean m_IsAutoPayCheck = false;

    /**
     * Both dialogs are created once in init with this activity as their listener and made
     * non-cancelable, so only a dialog button closes them.
     */
    private YorNDialogFragment m_YorNDialogFragment;
    private OkDialogFragment m_OkDialogFragment;

    IabHelper mHelper;
    /**
     * Set and cleared by mServiceConn as the billing service connects and disconnects; every
     * purchase query, buy intent and consume call goes through it, so it stays null until
     * onServiceConnected has run.
     */
    IInAppBillingService mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the system recreates the activity from saved state, it finishes itself and starts
        // IntroActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an
        // existing IntroActivity in the task.
        if (savedInstanceState != null) {
            finish();
            m_app = (ApplicationSetting) getApplicationContext();
            Intent intent = new Intent(ShopEventActivity.this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Passing null instead of the saved state keeps the fragment manager from restoring
        // fragments from it.
        super.onCreate(null);
        setContentView(R.layout.activity_shop_event);
        m_app = (ApplicationSetting) getApplicationContext();

        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        initInapp();
        // init reads m_app.getMe(), so m_app must be assigned before it runs.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches counts from the server on every resume, so values changed elsewhere, such as by
        // a purchase reported while the flow was open, replace the ones init showed.
        refreshItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LPSession.onDestroy();
        // Unbinds only when mService is set, which is the case only between onServiceConnected and
        // onServiceDisconnected.
        if (mService != null){
            unbindService(mServiceConn);
        }
    }

    private void initInapp(){
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage turns the implicit BIND action into an explicit request for the store
        // package, so no other package can handle it; BIND_AUTO_CREATE creates the service while
        // the binding exists.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mHelper = new IabHelper(this, m_app.getInapp());
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup only shows a toast; consumeAll still runs because it talks to
                // mService directly rather than through mHelper.
                if (!result.isSuccess()) {
                    Toast.makeText(ShopEventActivity.this, getString(R.string.shop_err_process), Toast.LENGTH_LONG).show();
                }
                consumeAll();
            }
        });
    }



    /**
     * Looks up the views, shows the cached counts from getMe() until refreshItem replaces them,
     * and wires the five buttons to buyPoint.
     */
    private void init() {
        m_txtHeart = (TextView) findViewById(R.id.shop_txt_heart);
        m_txtCoin = (TextView) findViewById(R.id.shop_txt_coin);
        w_btn_Heart_51 = (LinearLayout) findViewById(R.id.shop_ll_51);
        w_btn_Heart_104 = (LinearLayout) findViewById(R.id.shop_ll_104);
        w_btn_Heart_540 = (LinearLayout) findViewById(R.id.shop_ll_540);
        w_btn_Heart_1100 = (LinearLayout) findViewById(R.id.shop_ll_1100);
        w_btn_Heart_2240 = (LinearLayout) findViewById(R.id.shop_ll_2240);
        // %,d adds locale digit grouping, e.g. 12345 appears as 12,345 in an English locale.
        m_txtHeart.setText(String.format("%,d", m_app.getMe().Heart));
        m_txtCoin.setText(String.format("%,d", m_app.getMe().Coin));

        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);
        m_OkDialogFragment = OkDialogFragment.newInstance(this);
        m_OkDialogFragment.setCancelable(false);

        // Each layout maps to a fixed index; e.g. shop_ll_51 calls buyPoint(5), which requests
        // item heart_5.
        w_btn_Heart_51.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPoint(5);
            }
        });
        w_btn_Heart_104.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPoint(10);
            }
        });
        w_btn_Heart_540.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPoint(50);
            }
        });
        w_btn_Heart_1100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPoint(100);
            }
        });
        w_btn_Heart_2240.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPoint(200);
            }
        });
    }

    /**
     * Asks the server for the user's heart data; it runs after every buyAutoHeart reply, success
     * or failure.
     */
    public void getVipHeart(){
        m_app.getWeb().getVipHeart(this, m_app.getMe().UserId, new Net.OnResponseListener(){
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult result = (Net.UserHeartResult)p_result;
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // getIdentifier looks for a string resource whose name equals the server message
                // and returns 0 if none exists, in which case the raw message is shown; e.g. the
                // message server_error_10026 shows its localized text, while an unknown message is
                // shown as sent.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(ShopEventActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Request codes passed to startIntentSenderForResult; onActivityResult uses them to tell a
     * one-off heart purchase from a subscription.
     */
    public static final int INAPP_PROCESS = 1001;
    public static final int INAPP_SUBS_PROCESS = 1002;

    /**
     * Runs on a worker thread because getBuyIntent is a blocking cross-process call. It asks
     * billing API version 3 for a buy intent for item heart_<index> of type inapp with the index
     * as developer payload, e.g. 10 gives heart_10 and payload "10", then launches the returned
     * PendingIntent; the outcome arrives in onActivityResult under INAPP_PROCESS.
     */
    private void buyPoint(final int p_nIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String w_strItemId = "heart_" + p_nIndex;
                try {
                    Bundle buyIntentBundle = mService.getBuyIntent(3, m_app.getPackageName(), w_strItemId, "inapp", String.valueOf(p_nIndex));
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(), INAPP_PROCESS, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

                } catch (RemoteException e) {
                    e.printStackTrace();
                    Toast.makeText(ShopEventActivity.this, getString(R.string.shop_err_fail), Toast.LENGTH_LONG).show();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    Toast.makeText(ShopEventActivity.this, getString(R.string.shop_err_fail), Toast.LENGTH_LONG).show();
                }
            }
        }).start();

    }

    /**
     * Same flow for subscriptions: item subs_<id>, type subs, the id itself as payload and request
     * code INAPP_SUBS_PROCESS, so the result goes to buyAutoHeart.
     */
    private void buySubs(final String p_ItemId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String w_strItemId = "subs_" + p_ItemId;
                Log.d ("tag", w_strItemId);
                try {
                    Bundle buyIntentBundle = mService.getBuyIntent(3, m_app.getPackageName(), w_strItemId, "subs", p_ItemId);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(), INAPP_SUBS_PROCESS, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    Log.d ("tag", w_strItemId + "2");

                } catch (RemoteException e) {
                    e.printStackTrace();
                    Toast.makeText(ShopEventActivity.this, getString(R.string.shop_err_fail), Toast.LENGTH_LONG).show();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    Toast.makeText(ShopEventActivity.this, getString(R.string.shop_err_fail), Toast.LENGTH_LONG).show();
                }
            }
        }).start();

    }


    /**
     * Checks the cached coin balance before asking the server to convert p_coin coins; e.g. with
     * Coin 30 and p_coin 50 it only shows the server_error_10026 message and sends nothing. On
     * success the Heart and Coin the server returns replace the cached ones, are saved and are
     * redrawn.
     */
    private void coinToHeart(int p_coin) {
        if (m_app.getMe().Coin < p_coin)
            Toast.makeText(this, getString(R.string.server_error_10026), Toast.LENGTH_LONG).show();
        else {
            m_app.getWeb().changeCoin(this, m_app.getMe().UserId, p_coin, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;
                    m_app.getMe().Heart = w_result.Heart;
                    m_app.getMe().Coin = w_result.Coin;
                    m_app.getMe().save(ShopEventActivity.this);
                    m_txtHeart.setText(String.format("%,d", m_app.getMe().Heart));
                    m_txtCoin.setText(String.format("%,d", m_app.getMe().Coin));
                    Toast.makeText(ShopEventActivity.this, getString(R.string.shop_ok_coin), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                    Toast.makeText(ShopEventActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Replays owned purchases so none go unreported: first every owned inapp item, each sent to
     * buyHeart, which consumes it once the server answers, then every subscription, each sent to
     * buyAutoHeart. A throwing getPurchases returns at once, so an error on the first query also
     * skips subscriptions; the null continuation token means only the first page of results is
     * read.
     */
    private void consumeAll() {
        Bundle ownedItems;
        try {
            ownedItems = mService.getPurchases(3, m_app.getPackageName(), "inapp",null);
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        // RESPONSE_CODE 0 means success in the billing API; any other code skips this whole group.
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // The three lists are matched by index; the signature falls back to a fixed
                // placeholder when the signature list is missing or shorter than the data list.
                String signature = "DataSignature";
                if (signatureList != null && i < signatureList.size())
                    signature = signatureList.get(i);
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // Only the token is read here: the full JSON goes to the server, and the token
                    // is needed afterwards to consume the item.
                    String w_strPurchaseToken = jo.getString("purchaseToken");
                    buyHeart(purchaseData, signature, w_strPurchaseToken);
                } catch (JSONException e) {
                    // A malformed entry shows a toast and the loop moves on to the next one.
                    Toast.makeText(this, getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }

        try {
            ownedItems = mService.getPurchases(3, m_app.getPackageName(), "subs",null);
        } catch (Exception e){
            e.printStackTrace();
            return;
        }

        response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = "DataSignature";
                if (signatureList != null && i < signatureList.size())
                    signature = signatureList.get(i);
                try {
                    // Parsed only so malformed JSON is skipped before sending; subscriptions are
                    // never consumed here, so no token is read.
                    new JSONObject(purchaseData);
                    Util.DebugLog(TAG, "InApp consumeAll() =========================>", ISTAG);
                    buyAutoHeart(purchaseData, signature);
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the cached Heart and Coin with server values, persists them through save and
     * redraws both counts.
     */
    private void refreshItem() {
        m_app.getWeb().getUserItem(this, m_app.getMe().UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;
                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().Coin = w_result.Coin;
                m_app.getMe().save(ShopEventActivity.this);
                m_txtHeart.setText(String.format("%,d", m_app.getMe().Heart));
                m_txtCoin.setText(String.format("%,d", m_app.getMe().Coin));
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(ShopEventActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Reports a one-off purchase to the server; on success the returned Heart is stored in memory
     * only, and refreshItem saves and shows it on the next resume. The item is then consumed on a
     * worker thread so it can be bought again. Error code 999 also leads to consumption; any other
     * failure leaves the purchase owned, so the next consumeAll sends it again.
     */
    private void buyHeart(final String p_PurchaseData, String p_Signature, final String p_strPurchaseToken) {
        m_app.getWeb().boughtHeartPointEvent(this, m_app.getMe().UserId, p_PurchaseData, p_Signature, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.BoughtHeartResult w_result = (Net.BoughtHeartResult) p_result;
                m_app.getMe().Heart = w_result.Heart;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mService.consumePurchase(3, m_app.getPackageName(), p_strPurchaseToken);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Toast.makeText(ShopEventActivity.this, getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                if (p_ErrCode == 999){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mService.consumePurchase(3,m_app.getPackageName(), p_strPurchaseToken);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                Toast.makeText(ShopEventActivity.this, getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).start();
                }
                else Toast.makeText(ShopEventActivity.this, getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reports subscription data to the server; on success it copies Heart, VipLevel and
     * VipLevelDate into the cached user and saves it. Both outcomes end with getVipHeart.
     */
    private void buyAutoHeart(final String p_PurchaseData, String p_Signature) {
        Util.DebugLog(TAG, "purchaseData : "+p_PurchaseData+"\n" +
                "signature : " + p_Signature, ISTAG);

        m_app.getWeb().buyAutoHeartPoint(this, m_app.getMe().UserId, p_PurchaseData, p_Signature, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.AutoHeartResult w_result = (Net.AutoHeartResult) p_result;
                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().VipLevel = w_result.VipLevel;
                m_app.getMe().VipLevelDate = w_result.VipLevelDate;
                m_app.getMe().save(ShopEventActivity.this);
                Util.DebugLog(TAG, "Web buyAutoHeartPoint : Success", ISTAG);
                getVipHeart();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                Util.DebugLog(TAG, "Web buyAutoHeartPoint : Fail", ISTAG);

                getVipHeart();
            }
        });
    }

    /**
     * Keeps mService in step with the binding; the billing calls in this class all read mService,
     * so they only reach the service while it is connected.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Handles the purchase flow by request code; any result other than RESULT_OK, such as a
     * cancelled purchase, is only logged. A purchase that is not reported here stays owned and is
     * picked up by consumeAll on the next start.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d ("tag", resultCode + " , " + requestCode + " , " + data);
        if (resultCode == RESULT_OK && requestCode == INAPP_PROCESS) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            try {
                // The purchase JSON must contain productId and purchaseToken, otherwise
                // JSONException leads to the restart toast and nothing is sent.
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                String w_strPurchaseToken = jo.getString("purchaseToken");
                buyHeart(purchaseData, signature, w_strPurchaseToken);
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }else if (resultCode == RESULT_OK && requestCode == INAPP_SUBS_PROCESS){
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            try {
                // Only productId is required here; the token is not read because subscriptions are
                // not consumed.
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                Util.DebugLog(TAG, "InApp onActivityResult =========================>", ISTAG);
                buyAutoHeart(purchaseData, signature);
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        }
    }

    /**
     * YorN Dialog Listener
     **/
    @Override
    public void onDialogYes(int p_data) {
        // The dialog's int is passed straight through as the number of coins to convert.
        coinToHeart(p_data);
    }

    @Override
    public void onDialogNo(int p_data) {

    }

    @Override
    public void onDialogOk(int p_data) {

    }

}
