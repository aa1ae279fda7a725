/*
 * Background service that logs the current user into the chat server and turns incoming video
 * starts and messages into call screens and notifications. Each start command spawns a thread that
 * waits for the application's xmppConnect flag and connects with the user id and stored password.
 * Only after a successful connect does it store the shared endpoint and register this service as
 * its video-start and message listener. The callbacks share getAlram, which tests the current time
 * against the application's configured time window, to decide whether to refuse a call or suppress
 * a notification. Destroy disconnects the endpoint before the service ends.
 */
package com.melrazo.chat.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.IntroActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.VideoTollFreeActivity;
import com.melrazo.chat.util.Util;

import java.util.Calendar;

public class XmppEndPointService extends Service implements VideoStartListener, MessagListener {
    private static final String TAG = "XmppEndPointService";

    private ApplicationSetting m_app = null;

    /**
     * Stays null until the background connect succeeds, so onDestroy skips disconnecting when no
     * connection was made.
     */
    private XmppEndPoint m_xmppEndpoint = null;

    private Handler m_hUIThread = null;
    private String m_Password = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent p_intent, int p_nFlags, int p_nServiceId) {
        super.onStartCommand(p_intent, p_nFlags, p_nServiceId);

        // Created on the main thread, where onStartCommand runs, so the connect thread can post
        // its failure toast to it.
        m_hUIThread = new Handler();

        m_app = (ApplicationSetting)getApplicationContext();
        // Without a valid current user there is nothing to log in with; START_STICKY still asks
        // the system to restart the service later.
        if (m_app == null || m_app.getMe() == null || m_app.getMe().isValid() == false) {
            return START_STICKY;
        }

        // 비밀번호 가져오기
        SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (w_sp != null) {
            // An absent entry yields an empty string, which the connect thread checks for before
            // logging in.
            m_Password = w_sp.getString("Pw", "");
        }

        // Connect to chat server
        new Thread() {
            @Override
            public void run() {
                // xmppConnect 가 설정될 때까지 대기
                while (m_app.xmppConnect == false) {
                    // Polls every 100 ms until the application sets the flag; an interrupted sleep
                    // is ignored and polling continues.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }

                boolean w_bSuccess = false;

                // 저장된 비밀번호가 없으면 기본 비밀번호 사용
                if("".equals(m_Password) || m_Password.isEmpty())
                {
                    m_Password = "YOUR_DEFAULT_XMPP_PASSWORD";
                }

                if( !m_Password.isEmpty() ) {
                    // The numeric user id, turned into a string, is the login name.
                    w_bSuccess = m_app.getXmppEndPoint().doConnect(String.valueOf(m_app.getMe().UserId), m_Password);
                }

                if (w_bSuccess == false) {
                    // The toast is posted through the main-thread handler because this worker
                    // thread has no looper.
                    m_hUIThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(XmppEndPointService.this, R.string.xmpp_login_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // 접속성공
                    m_xmppEndpoint = m_app.getXmppEndPoint();
                    // The endpoint is stored before the listeners are registered, so callbacks
                    // that dereference m_xmppEndpoint find it set.
                    m_xmppEndpoint.setVideoStartListener(XmppEndPointService.this);
                    m_xmppEndpoint.addMessagListener(XmppEndPointService.this);
                }
            }
        }.start();

        // Returned on both exit paths so the system recreates the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only a service whose connect succeeded disconnects: doDisconnect is repeated until the
        // endpoint reports it is no longer connected, then the video-start listener is cleared so
        // calls stop reaching this destroyed service.
        if (m_app != null && m_xmppEndpoint != null)
        {
            // 연결이 끊길 때까지 반복한다
            while (m_app.getXmppEndPoint().isConnected()) {
                if (m_app.getXmppEndPoint().isConnected() == true) {
                    m_app.getXmppEndPoint().doDisconnect();
                }
            }

           if (m_xmppEndpoint != null){
               m_xmppEndpoint.setVideoStartListener(null);
           }
        }
        super.onDestroy();
    }


    //// VideoStartListener
    @Override
    public void onVideoStartMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime, int p_Encoding) {
        // A refusal goes out only when the app is not in play and the current time is outside the
        // window; if either holds, the call may proceed.
        if(m_xmppEndpoint.checkPlayApp()==false && getAlram()==false) {
            // 회신
            m_xmppEndpoint.sendMsg(p_userInfo,"video_no_time");
            m_xmppEndpoint.setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
        }else {
            Long nowTime = System.currentTimeMillis();
            // Gap is in seconds, so the 10000 limit allows about 2.8 hours; a call sent 30 s ago
            // gives 30 and is shown. An older call is dropped and the endpoint is ready again.
            Long gapTime = (nowTime - p_SendTime) / 1000;
            // A send time in the future gives a negative gap, which also passes this check.
            if (gapTime <= 10000L) {

                Intent w_homeIntent = new Intent(XmppEndPointService.this, VideoConnectActivity.class);
                w_homeIntent.putExtra("user", p_userInfo);
                w_homeIntent.putExtra("SendCall", false);
                w_homeIntent.putExtra("Encoding", p_Encoding);
                // NEW_TASK is required because a service has no activity task to start into.
                w_homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A set NewUser flag is cleared and saved before the call screen starts.
                if(m_app.getMe().NewUser){
                    m_app.getMe().NewUser = false;
                    m_app.getMe().save(this);
                }
                startActivity(w_homeIntent);

            } else {
                m_xmppEndpoint.setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
            }
        }
    }

    @Override
    public void onVideoFreeStartMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime, int p_Encoding) {
        // Same decision as onVideoStartMessage, but the call opens VideoTollFreeActivity and the
        // NewUser flag is left alone.
        if(m_xmppEndpoint.checkPlayApp()==false && getAlram()==false) {
            // 회신
            m_xmppEndpoint.sendMsg(p_userInfo,"video_no_time");
            m_xmppEndpoint.setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
        }else {
            Long nowTime = System.currentTimeMillis();
            Long gapTime = (nowTime - p_SendTime) / 1000;
            if (gapTime <= 10000L) {

                Intent w_homeIntent = new Intent(XmppEndPointService.this, VideoTollFreeActivity.class);
                w_homeIntent.putExtra("user", p_userInfo);
                w_homeIntent.putExtra("SendCall", false);
                w_homeIntent.putExtra("Encoding", p_Encoding);
                w_homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(w_homeIntent);
            } else {
                m_xmppEndpoint.setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
            }
        }
    }

    /**
     * Posts a local notification whose tap opens MainActivity while checkPlayApp is true and
     * IntroActivity otherwise; the fixed notify id 1 makes each new notification replace the
     * previous one.
     */
    private void notifyNewMessage(String p_strTitle, String p_strMsg, String p_strTicker) {
        Intent w_notificationIntent;
        if(m_xmppEndpoint.checkPlayApp()) {
            w_notificationIntent = new Intent(this, MainActivity.class);
        }else {
            w_notificationIntent = new Intent(this, IntroActivity.class);
        }
        w_notificationIntent.putExtra("NewMsg",true);
        // SINGLE_TOP with CLEAR_TOP brings back an existing instance of the target instead of
        // stacking a new one.
        w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced.
        PendingIntent w_pendingIntentToApp = PendingIntent.getActivity(this, 0, w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        NotificationManager w_nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification
        NotificationCompat.Builder w_builder = new NotificationCompat.Builder(this)
                .setLargeIcon(bm)
                .setSmallIcon(R.mipmap.icon)
                .setTicker(p_strTicker)
                .setContentTitle(p_strTitle)
                .setContentText(p_strMsg)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(p_strMsg))
                .setContentIntent(w_pendingIntentToApp);

        // NotiSound and NotiVibration of 1 switch on each default; 0 and 0, or any other values,
        // set no defaults, so the notification posts without sound or vibration.
        if(m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 1) {
            w_builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
        }else if(m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 0) {
            w_builder.setDefaults(Notification.DEFAULT_SOUND);
        }else if(m_app.getMe().NotiSound == 0 && m_app.getMe().NotiVibration == 1) {
            w_builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Send local notification
        w_nm.notify(1, w_builder.build());
    }
    //// MessagListener
    @Override
    public void onNewMessage(MsgListInfo p_MsgListInfo) {
        // The badge is refreshed from the database's unread count for every message, even when no
        // notification follows.
        Util.setIconBadgeCount(XmppEndPointService.this, m_app.getDbManager().getNewMsgCount());

        // No notification when onoffApp is true, the time is outside the window, playVideo is
        // true, or the user's Notification setting is not 1.
        if(m_xmppEndpoint.onoffApp == true || getAlram()==false || m_xmppEndpoint.playVideo==true || m_app.getMe().Notification != 1) {
            // Do nothing
        }else {
            String strMsg = "";
            // Types 1, 4 and 5 show a fixed string; any other type shows the message text, which
            // also serves as ticker, with the nickname as title.
            if (p_MsgListInfo.type == 1) strMsg = getString(R.string.xmpp_noti_image);
            else if (p_MsgListInfo.type == 4) strMsg = getString(R.string.xmpp_noti_heart);
            else if (p_MsgListInfo.type == 5) strMsg = getString(R.string.msguser_emoticon);
            else strMsg = p_MsgListInfo.message;

            Log.e(TAG, "MsgInfo : " + p_MsgListInfo.type + " / " + p_MsgListInfo.NickName + " / " + strMsg);
            notifyNewMessage(p_MsgListInfo.NickName, strMsg, strMsg);
        }
    }

    /**
     * Returns true when the current hour and minute lie in the window from m_TimeS_h:m_TimeS_m to
     * m_TimeE_h:m_TimeE_m, both ends included; a start later than the end wraps past midnight.
     */
    public boolean getAlram() {
        boolean w_retval = true;


        Calendar today = Calendar.getInstance();

        int w_hour 	= today.get(Calendar.HOUR_OF_DAY);
        int w_min 	= today.get(Calendar.MINUTE);

        int w_Shour = m_app.m_TimeS_h;
        int w_Smin = m_app.m_TimeS_m;
        int w_Ehour = m_app.m_TimeE_h;;
        int w_Emin = m_app.m_TimeE_m;

        // Start hour before end hour: with 09:30 to 18:00, 09:15 gives false because the minute is
        // too early, while 12:00 and 18:00 give true.
        if (w_Shour < w_Ehour) {
            if ((w_Shour < w_hour && w_hour < w_Ehour)
                    || (w_Shour == w_hour && w_Smin <= w_min)
                    || (w_Ehour == w_hour && w_Emin >= w_min)) {

            } else {
                w_retval = false;
            }
        } else if (w_Shour > w_Ehour) {
            // Start hour after end hour wraps midnight: with 22:00 to 07:00, 12:00 falls in the
            // gap and gives false, while 23:00, 03:00 and 07:00 give true.
            if ((w_Shour >= w_hour && w_hour >= w_Ehour)
                    && (w_Shour != w_hour || w_Smin > w_min)
                    && (w_Ehour != w_hour || w_Emin < w_min)) {
                w_retval = false;
            }
        } else {
            // Same hour, start minute not after end minute: only that hour's minutes between them
            // count, so 10:10 to 10:50 gives true at 10:30 and false at 11:00.
            if (w_Smin <= w_Emin) {
                if ((w_Shour == w_hour && w_Smin <= w_min && w_min <= w_Emin)) {

                } else {
                    w_retval = false;
                }
            } else {
                // Same hour, start minute after end minute wraps the whole day: 10:50 to 10:10 is
                // false only strictly between, e.g. at 10:30, and true at 11:00.
                if (w_Shour != w_hour || !(w_Smin > w_min && w_min > w_Emin)) {

                } else {
                    w_retval = false;
                }
            }
        }


        return w_retval;

    }
}
