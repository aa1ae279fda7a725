/*
 * Keeps the state that every screen shares and builds each shared object lazily under the instance
 * lock: the stored user, the Net client, DBManager, a Volley ImageLoader with an in-memory bitmap
 * cache, and the XmppEndPoint. onCreate reads the two server addresses and the alarm window, and
 * loads the user and the client. It asks for a push token if none is stored, then starts the chat
 * server address request and blocks for up to three seconds waiting for it. The address request
 * runs on its own HandlerThread, and its callbacks write the ip, port and loading flag under the
 * same lock that getXmppEndPoint reads them with. Preference getters and setters open the
 * "UserInfo" file on every call.
 */
package com.melrazo.chat;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.db.DBManager;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.util.Util;
import com.melrazo.chat.xmpp.XmppEndPoint;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Application class (named in the manifest). Holds the objects every screen shares: the logged-in
 * user, the server client, the local store, the image loader and the chat endpoint, plus a few
 * settings kept in the "UserInfo" preferences.
 */
public class ApplicationSetting extends Application {
    private static final String TAG = "ApplicationSetting";

    /** Package name; the FileProvider authority is DEBUG_MAIN_TAG + ".provider". */
    public static final String DEBUG_MAIN_TAG = "com.melrazo.chat";

    /** Server base address (no trailing slash), read from R.string.server_url in onCreate. */
    public static String URL = "";

    /** Address of the message translation service, read from R.string.translate_url in onCreate. */
    public static String TRANSLATE_URL = "";

    /** How long onCreate waits for the chat server address, in milliseconds. */
    private static final long XMPP_ADDRESS_WAIT = 3000;
    /** Least time between two address requests after a failed one, in milliseconds. */
    private static final long XMPP_ADDRESS_RETRY = 5000;
    /**
     * Time after which a request with no answer counts as lost (Net cancels running requests
     * without telling their listener; its own timeout is 10 s), in milliseconds.
     */
    private static final long XMPP_ADDRESS_LOST = 15000;

    // Alarm window (hh:mm start and end, both inclusive): notifications and incoming calls are
    // taken only inside it. 0:00 to 23:59 is the whole day.
    public int m_TimeS_h = 0;
    public int m_TimeS_m = 0;
    public int m_TimeE_h = 23;
    public int m_TimeE_m = 59;

    // User list filters shared by the list screens (spinner positions).
    public int sortSex = 0;
    public int sortLocal = 0;
    public int sortSorting = 0;

    /** True once the chat server's address is known; XmppEndPointService waits for it before logging in. */
    public volatile boolean xmppConnect = false;

    private UserInfo m_Me = null;
    private Net m_Web = null;
    private DBManager m_DbManager = null;
    private ImageLoader m_ImageLoader = null;
    private XmppEndPoint m_XmppEndPoint = null;
    /**
     * Host and port from the last successful address answer. m_strXmppIp stays null until then,
     * and getXmppEndPoint treats null as "address not known yet".
     */
    private String m_strXmppIp = null;
    private int m_nXmppPort = 0;

    /**
     * Created on the first address request and reused afterwards; its Handler runs the requests
     * one after another on that single thread.
     */
    private HandlerThread m_XmppAddressThread = null;
    private Handler m_XmppAddressHandler = null;
    /**
     * True from a request's start until its success or failure callback. getXmppEndPoint uses it
     * to pick 15 s (still waiting) or 5 s (already failed) before it asks again.
     */
    private boolean m_bXmppAddressLoading = false;
    /**
     * elapsedRealtime at the start of the last request; it does not count deep sleep the way
     * wall-clock time would.
     */
    private long m_XmppAddressRequestTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // The server_url and translate_url settings; a JVM property of the same name overrides each
        // (the tests' own backend).
        URL = System.getProperty("server_url", getString(R.string.server_url));
        TRANSLATE_URL = System.getProperty("translate_url", getString(R.string.translate_url));

        // Missing keys give 0:00 to 23:59, the same whole-day window as the field defaults.
        SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        m_TimeS_h = w_sp.getInt("timeS_h", 0);
        m_TimeS_m = w_sp.getInt("timeS_m", 0);
        m_TimeE_h = w_sp.getInt("timeE_h", 23);
        m_TimeE_m = w_sp.getInt("timeE_m", 59);

        // Both objects are built here so that the address request below can use the Net client;
        // the getters still create each object only once.
        getMe();
        getWeb();

        // No push token yet: ask the GCM service for one; GCMIntentService.onRegistered stores it.
        if (getGcmToken().isEmpty()) {
            GCMRegistrar.register(this, GCMIntentService.GCM_PROJECT_ID);
        }

        // Net cancels every running request when it starts another one, so the chat server address
        // is fetched here, before any screen sends its own request, and awaited for a short time.
        CountDownLatch w_latch = new CountDownLatch(1);
        // The latch goes to the request so that its callback can end the wait early. If the answer
        // is slow, onCreate continues after 3 s, and the callback still fills in the address
        // later.
        func_LoadXmppAddress(w_latch);
        try {
            // The result is not checked. After a timeout, xmppConnect stays false and m_strXmppIp
            // stays null, so getXmppEndPoint keeps returning null until an answer arrives.
            w_latch.await(XMPP_ADDRESS_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // await clears the interrupt flag when it throws; setting it again keeps the interrupt
            // visible to the caller.
            Thread.currentThread().interrupt();
        }
    }

    public synchronized UserInfo getMe() {
        // Loaded once; every screen then shares and edits this same object, which is written back
        // only when save is called.
        if (m_Me == null) {
            m_Me = UserInfo.load(this);
        }
        return m_Me;
    }

    public synchronized Net getWeb() {
        if (m_Web == null) {
            // Net prepends the base address to its static path, so it is made only once.
            m_Web = new Net(this, URL);
        }
        return m_Web;
    }

    public synchronized DBManager getDbManager() {
        if (m_DbManager == null) {
            m_DbManager = new DBManager(this);
        }
        return m_DbManager;
    }

    public synchronized ImageLoader getImageLoader() {
        if (m_ImageLoader == null) {
            RequestQueue w_queue = Volley.newRequestQueue(this);
            // An eighth of the heap, counted in kilobytes.
            final int w_nCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            final LruCache<String, Bitmap> w_cache = new LruCache<String, Bitmap>(w_nCacheSize) {
                @Override
                protected int sizeOf(String p_key, Bitmap p_bitmap) {
                    // Counted in kilobytes to match the limit above. A 500x500 ARGB_8888 bitmap is
                    // 1000000 bytes and counts as 976.
                    return p_bitmap.getByteCount() / 1024;
                }
            };
            // Volley checks this cache before a network fetch and stores the decoded bitmaps in it
            // under its own cache key.
            m_ImageLoader = new ImageLoader(w_queue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String p_url) {
                    return w_cache.get(p_url);
                }

                @Override
                public void putBitmap(String p_url, Bitmap p_bitmap) {
                    w_cache.put(p_url, p_bitmap);
                }
            });
        }
        return m_ImageLoader;
    }

    /**
     * The chat endpoint, or null while the server has not answered its address. When an earlier
     * request failed or was lost, another one is started (at most one every few seconds) and its
     * answer comes in the background, so a caller that polls sees the endpoint appear.
     */
    public synchronized XmppEndPoint getXmppEndPoint() {
        if (m_XmppEndPoint == null && m_strXmppIp != null) {
            // Made on first use after the login, so it starts from the user's own video setting.
            m_XmppEndPoint = new XmppEndPoint(this, m_strXmppIp, m_nXmppPort, "conference." + m_strXmppIp);
        } else if (m_XmppEndPoint == null) {
            // Example: a request started at t=0 that is still running blocks new requests until
            // t=15 s. If it failed, a call at t=6 s starts another one, because 6 s ≥ 5 s since
            // the start.
            long w_wait = m_bXmppAddressLoading ? XMPP_ADDRESS_LOST : XMPP_ADDRESS_RETRY;
            if (SystemClock.elapsedRealtime() - m_XmppAddressRequestTime >= w_wait) {
                // This call still returns null; the endpoint appears on a later call, after the
                // answer comes in on the address thread.
                func_LoadXmppAddress(null);
            }
        }
        return m_XmppEndPoint;
    }

    /**
     * Asks the server for the chat server address on a thread of its own, so the answer arrives
     * even while the main thread waits for it. p_latch (may be null) is released when the request
     * ends either way.
     */
    private synchronized void func_LoadXmppAddress(final CountDownLatch p_latch) {
        // The thread is started once and kept for the life of the process, so later retries reuse
        // its looper.
        if (m_XmppAddressThread == null) {
            m_XmppAddressThread = new HandlerThread("XmppAddress");
            m_XmppAddressThread.start();
            m_XmppAddressHandler = new Handler(m_XmppAddressThread.getLooper());
        }
        // Both fields are set before posting, under this method's lock, so a getXmppEndPoint call
        // in between sees a running request and does not start a second one.
        m_bXmppAddressLoading = true;
        m_XmppAddressRequestTime = SystemClock.elapsedRealtime();

        m_XmppAddressHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callbacks write the shared fields under the instance lock because
                // getXmppEndPoint reads them from other threads.
                getWeb().getIpPort(ApplicationSetting.this, new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.GetIpProt w_result = (Net.GetIpProt) p_result;
                        synchronized (ApplicationSetting.this) {
                            m_strXmppIp = w_result.Ip;
                            m_nXmppPort = w_result.Port;
                            m_bXmppAddressLoading = false;
                        }
                        // Written outside the lock; the field is volatile, so other threads see
                        // the change without locking.
                        xmppConnect = true;
                        if (p_latch != null) {
                            p_latch.countDown();
                        }
                    }

                    @Override
                    public void onFailure(int p_nErrCode, String p_strErrMsg) {
                        // A failure leaves m_strXmppIp as it was, so a later getXmppEndPoint call
                        // retries once XMPP_ADDRESS_RETRY has passed since the start.
                        Util.DebugLog(TAG, "getIpPort failed : " + p_nErrCode + " " + p_strErrMsg, true);
                        synchronized (ApplicationSetting.this) {
                            m_bXmppAddressLoading = false;
                        }
                        if (p_latch != null) {
                            p_latch.countDown();
                        }
                    }
                });
            }
        });
    }

    public String getSignalUrl() {
        // URL has no trailing slash, so appending "/room" gives a single separator.
        return URL + "/room";
    }

    /** Public key for in-app billing. None is configured. */
    public String getInapp() {
        return "";
    }

    public String getGcmToken() {
        // Returns an empty string when no token is stored; onCreate takes empty to mean "not
        // registered".
        return getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("GcmToken", "");
    }

    public void setGcmToken(String p_strToken) {
        // commit writes to storage before it returns, so the token is already stored when the
        // caller continues.
        getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("GcmToken", p_strToken).commit();
    }

    // Install referrer (class#id#code), sent with signup.
    public String getReferrerClass() {
        return getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("ReferrerClass", "");
    }

    public void setReferrerClass(String p_strClass) {
        getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("ReferrerClass", p_strClass).commit();
    }

    public int getReferrerId() {
        // Returns 0 when no referrer id is stored; LoginActivity.signupReady sends the value as it
        // is.
        return getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getInt("ReferrerId", 0);
    }

    public void setReferrerId(int p_nId) {
        getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putInt("ReferrerId", p_nId).commit();
    }

    public String getReferrerCode() {
        return getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("ReferrerCode", "");
    }

    public void setReferrerCode(String p_strCode) {
        getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("ReferrerCode", p_strCode).commit();
    }
}
