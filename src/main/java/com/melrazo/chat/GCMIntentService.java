/*
 * Handles GCM push delivery. Registration stores the token in the application object. Each
 * received message has its "message" extra parsed as JSON, and the integer "type" picks the
 * action. Types 1 and 3 notify only while the current time lies inside today's window, built from
 * the application's start and end hour and minute fields. Type 2 always notifies; type 5 records a
 * gift in the local database, updates the coin count and passes it to registered listeners; type 9
 * calls endApp. onMessage must set m_app before showMessage runs, because every branch reads
 * settings through it.
 */
package com.melrazo.chat;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.ui.IntroActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.util.Util;
import com.melrazo.chat.xmpp.MessagListener;
import com.google.android.gcm.GCMBaseIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * GCM Project Id
     */
    public static final String GCM_PROJECT_ID = "YOUR_GCM_SENDER_ID";
    
    /**
     * Gcm notification id
     */
    public final static int GCM_NOTIFICATION_ID = 1;
    /** Logging Tag for Activity */
    private final String TAG = "GCMIntentService";
    /**
     * Application object cast from the context; it is reassigned on each onMessage call and read
     * throughout showMessage, so it stays null until the first message arrives.
     */
    private ApplicationSetting m_app;
    /**
     * Listeners told about each stored gift message (type 5), in insertion order; ArrayList.add
     * does not check for duplicates, so a listener added twice is called twice.
     */
    private ArrayList<MessagListener> m_arrMessagListener = new ArrayList<MessagListener>();

    /**
     * Passes GCM_PROJECT_ID to the library base class as the sender id.
     */
    public GCMIntentService(){
        this(GCM_PROJECT_ID);
    }

    public GCMIntentService(String senderId) {
        super(senderId);
    }

    public void addMessagListener(MessagListener p_Listener)
    {
        m_arrMessagListener.add(p_Listener);
    }

    public void removeMessagListener(MessagListener p_Listener)
    {
        // ArrayList.remove drops only the first matching entry, so a listener added twice is still
        // called once afterwards.
        m_arrMessagListener.remove(p_Listener);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Must run before showMessage, which reads time-window and notification settings through
        // m_app.
        m_app = (ApplicationSetting) context.getApplicationContext();
        // Only the receive action is processed; any other action reaching this method is ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // Any exception from parsing, settings or database calls is logged here, so one
            // malformed push does not stop the service.
            try{
                showMessage(context, intent);
            }catch (NullPointerException e){
                Log.e(TAG, "Null err : " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Excp err : " + e.getMessage());
            }
        }
    }

    @Override
    protected void onError(Context context, String msg) {
        Log.w(TAG, "onError!! " + msg);
    }

    @Override
    protected void onRegistered(Context context, String regID) {
        Log.d(TAG, "onRegistered. regId : " + regID);

        // A null or empty id leaves the previously stored token untouched.
        if(regID != null && !regID.equals("")){
            ApplicationSetting w_app = (ApplicationSetting)context.getApplicationContext();
            w_app.setGcmToken(regID);
        }
    }

    @Override
    protected void onUnregistered(Context context, String regID) {
        Log.w(TAG, "onUnregistered!!" + regID);
    }

    @SuppressLint("InlinedApi")
	private void showMessage(Context context, Intent intent) throws NullPointerException {
	    String w_strGCMMessage = intent.getStringExtra("message");
	    String w_strMessage;
	    String w_strTitle;
	    String w_strTicker;
	    String w_strUrl;
	    Intent w_notificationIntent = null;
	    
	    JSONObject w_jsonMessage;
	    int w_nMsgType;
        int w_PostNo;
	    try {
            // If the extra is not valid JSON or lacks an integer "type" or a string "message", the
            // push is dropped before any setting is read.
            w_jsonMessage = new JSONObject(w_strGCMMessage);
            w_nMsgType = w_jsonMessage.getInt("type");
            w_strMessage = w_jsonMessage.getString("message");
        }
        catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // Both formats use the default time zone, and the full string is parsed back through
        // getDateTime, so all three Calendars compare on the same local clock.
        SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String today_full = CurDateFormat.format(date);
        SimpleDateFormat CurDateFormats = new SimpleDateFormat("yyyy-MM-dd");
        String today = CurDateFormats.format(date);

        // With start fields 9 and 0, the string becomes today plus " 9:0:00"; getDateTime parses
        // each part with Integer.parseInt, so unpadded single digits are accepted.
        Calendar calStart = getDateTime(today + " " + m_app.m_TimeS_h + ":" + m_app.m_TimeS_m + ":00");
        Calendar calEnd = getDateTime(today + " " + m_app.m_TimeE_h + ":" + m_app.m_TimeE_m + ":00");
        Calendar calValue = getDateTime(today_full);

        Log.d("time", String.valueOf(calStart.getTime()));
        Log.d("time", String.valueOf(calEnd.getTime()));
        Log.d("time", String.valueOf(calValue.getTime()));

	    // Types 9 and 2 pass regardless of Notification_push; with push off, only the comment
	    // branch below can still produce a notification.
	    if(m_app.getMe().Notification_push == 1 || w_nMsgType == 9 || w_nMsgType == 2)
	    {
            if(w_nMsgType == 1)
            {
                // Both comparisons are strict, so the current time must lie after the start and
                // before the end of today's window.
                if(calStart.before(calValue) && calEnd.after(calValue)) {
                    Log.d("tag1", "현재시간 범위맞음");

			        w_strTicker = "";
			        w_strTitle = "";
			        w_strUrl = "";
			        
			        try{
			            // If "ticker" is missing, the exception also skips title and url, leaving
			            // all three empty and the notification shown with no title or ticker.
			            w_strTicker = w_jsonMessage.getString("ticker");
			            w_strTitle = w_jsonMessage.getString("title");
			            if(w_jsonMessage.has("url"))
			                w_strUrl = w_jsonMessage.getString("url");
			            else
			                w_strUrl = "";
			        }catch(Exception e){
			            e.printStackTrace();
			        }
			        
			        // MainActivity is opened when the helper reports the app running in the
			        // background; otherwise the intent starts at IntroActivity.
			        if ( Util.isApplicationRunningBackground(context) ) {
			            w_notificationIntent = new Intent(context, MainActivity.class);
			        } 
			        else {
			            w_notificationIntent = new Intent(context, IntroActivity.class);
			        }
			        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity
			        // and clears activities above it, instead of stacking a new copy.
			        w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        
			        PendingIntent w_pendingIntentToApp = null;
			        // A non-empty url sends the tap to an ACTION_VIEW intent for that address
			        // instead of into the app.
			        if(w_strUrl.isEmpty())
			            w_pendingIntentToApp = PendingIntent.getActivity(context,  0, w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			        else
			            w_pendingIntentToApp = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(w_strUrl)), PendingIntent.FLAG_UPDATE_CURRENT);
			        	
			        Noti_Notification(context, w_strTitle, w_strMessage, w_strTicker, w_strUrl, w_pendingIntentToApp);
                }else{
                    Log.d("tag1","현재시간 범위아님");
                }
            }
            else if(w_nMsgType == 2)
            {
                // Same handling as type 1, but with no time-window check and no dependence on
                // Notification_push.
                w_strTicker = "";
                w_strTitle = "";
                w_strUrl = "";

                try{
                    w_strTicker = w_jsonMessage.getString("ticker");
                    w_strTitle = w_jsonMessage.getString("title");
                    if(w_jsonMessage.has("url"))
                        w_strUrl = w_jsonMessage.getString("url");
                    else
                        w_strUrl = "";
                }catch(Exception e){
                    e.printStackTrace();
                }

                if ( Util.isApplicationRunningBackground(context) ) {
                    w_notificationIntent = new Intent(context, MainActivity.class);
                }
                else {
                    w_notificationIntent = new Intent(context, IntroActivity.class);
                }
                w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent w_pendingIntentToApp = null;
                if(w_strUrl.isEmpty())
                    w_pendingIntentToApp = PendingIntent.getActivity(context,  0, w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    w_pendingIntentToApp = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(w_strUrl)), PendingIntent.FLAG_UPDATE_CURRENT);

                Noti_Notification(context, w_strTitle, w_strMessage, w_strTicker, w_strUrl, w_pendingIntentToApp);
            }
            else if(w_nMsgType == 3)
            {
                // A comment push needs both the post-comment setting and the time window; the
                // setting is checked again inside Noti_PostComment.
                if (m_app.getMe().PostCommentNoti == 1) {
                    if(calStart.before(calValue) && calEnd.after(calValue)) {
                        Log.d("tag1", "현재시간 범위맞음");
                        // A missing "postno" keeps 0, and zero or negative numbers produce no
                        // notification.
                        w_PostNo = 0;

                        try {
                            w_PostNo = w_jsonMessage.getInt("postno");
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        if (w_PostNo > 0)
                        {
                            Noti_PostComment(w_PostNo);
                        }
                    }else{
                        Log.d("tag1","현재시간 범위아님");
                    }
                }
            }
            else if(w_nMsgType == 5)
            {

                Log.d("gcmm","w_nMsgType " + String.valueOf(w_nMsgType));

                w_strTicker = "";
                w_strTitle = "";
                w_strUrl = "";

                int w_id = 0; //보낸 사용자 아이디
                String w_user_Nickname = ""; //보낸 사용자 닉네임
                String w_user_heart = ""; //받은 하트 수
                long w_msgtime = 0; //메시지 받은 시간
                String w_user_image = ""; //보낸 사용자 이미지
                int w_user_sex = 0; //보낸사용자 성별
                int w_user_vip = 0; //VIP여부
                int w_user_coin = 0; //현재 코인수

                // Id of the chat partner currently on screen, compared with the sender below to
                // decide the read state.
                int w_you_id = m_app.getXmppEndPoint().getMsgUserId(); //보고있는 유저id 가져옴

                int readCheck = 1; //읽음 여부를 결정하는 값. 읽은거 안읽은거로 처리
                boolean readCheckbool = true; //읽음 여부를 결정하는 값. 읽은거 안읽은거로 처리

                // Every field is read in one try, so a single missing or unparsable key, for
                // example "sex", ends processing of this gift with nothing shown or stored.
                try{
                    //노티값들, 공통으로 사용

                    w_strTicker = w_jsonMessage.getString("ticker");
                    w_strTitle = w_jsonMessage.getString("title");

                    //웹페이지 연결값, url이 없으면 공백으로 처리함.
                    if(w_jsonMessage.has("url"))
                        w_strUrl = w_jsonMessage.getString("url");
                    else
                        w_strUrl = "";


                    w_id = w_jsonMessage.getInt("id"); //보낸아이디
                    w_user_Nickname = w_jsonMessage.getString("nickname"); //보낸 닉네임
                    w_user_heart = w_jsonMessage.getString("heart"); //받은하트 수 메시지내용에도 노출
                    w_msgtime = w_jsonMessage.getLong("time"); //받은시간
                    w_user_image = w_jsonMessage.getString("user_image"); //유저사진
                    w_user_sex = w_jsonMessage.getInt("sex"); //유저 성별 남/녀
                    w_user_vip = w_jsonMessage.getInt("vip"); //보낸사람의 vip 등급
                    w_user_coin = w_jsonMessage.getInt("coin");

                }catch(Exception e){
                    e.printStackTrace();
                    return;
                }

                // A blocked sender gets nothing: no notification, no stored message and no coin
                // update.
                if(!m_app.getDbManager().isBlockUser(w_id)){

                    // When the user is already viewing this sender, the gift is stored as read;
                    // both readCheck and readCheckbool flip together.
                    if (w_you_id == w_id) { //보고있는 사용자가 있으면 읽음처리
                        readCheck = 0; //읽음처리
                        readCheckbool = false;
                    }

                    if ( Util.isApplicationRunningBackground(context) ) { //앱실행중일경우 intent동작
                        w_notificationIntent = new Intent(context, MainActivity.class);
                    }
                    else {
                        w_notificationIntent = new Intent(context, IntroActivity.class);
                    }
                    w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    PendingIntent w_pendingIntentToApp = null;

                    if(w_strUrl.isEmpty()) //기본노티일경우
                        w_pendingIntentToApp = PendingIntent.getActivity(context,  0, w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    else //새창열기 등일경우
                        w_pendingIntentToApp = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(w_strUrl)), PendingIntent.FLAG_UPDATE_CURRENT);

                    Noti_Notification(context, w_strTitle, w_strMessage, w_strTicker, w_strUrl, w_pendingIntentToApp); //(context, context label, msg content, toast,link, intent) 노티를 띄움

                    // Preview text for the conversation list; a heart value of "3" gives "♥ × 3".
                    String w_msgUserListMessage = "♥ × " + w_user_heart;
                    // The coin count pushed by the server overwrites the local value and is saved
                    // before the database writes.
                    m_app.getMe().Coin = w_user_coin;
                    m_app.getMe().save(context);
                    // The object handed to listeners carries the same values as the row written to
                    // the message table next.
                    MsgListInfo w_MsgListInfo = new MsgListInfo(w_id,w_user_heart,w_strMessage,w_msgtime,0,readCheck,2);//type : 0=나 1=상대 2=gift readCheck 0=읽음 1=안읽음
                    m_app.getDbManager().addMessage(w_id,w_strMessage,w_msgtime,0,readCheck,2); //Message DB에 갱신
                    m_app.getDbManager().addMsgUser(w_id,w_user_image,w_user_Nickname,w_user_sex,w_msgtime,w_msgUserListMessage,readCheckbool,w_user_vip); //MsgUser DB에 갱신
                    m_app.getDbManager().setReceiveGiftHeartMsg(w_id,w_strMessage,w_user_heart);
                    // Listeners run after all database writes, so they see the gift already
                    // stored.
                    for (MessagListener w_messagListner : m_arrMessagListener) {
                        w_messagListner.onNewMessage(w_MsgListInfo);
                    }
                }



            }
            else if(w_nMsgType == 9)
            {
                // Type 9 is handled even when push notifications are off, because the gate above
                // admits it unconditionally.
                endApp();
            }
	    }
	    else if(w_nMsgType == 3 && m_app.getMe().PostCommentNoti == 1)
	    {
            // Notification_push 가 1이 아니면 댓글 알림만 처리
            if(calStart.before(calValue) && calEnd.after(calValue)) {
                Log.d("tag1", "현재시간 범위맞음");
                w_PostNo = 0;

                try {
                    w_PostNo = w_jsonMessage.getInt("postno");
                }catch(Exception e){
                    e.printStackTrace();
                }

                if (w_PostNo > 0)
                {
                    Noti_PostComment(w_PostNo);
                }
            }else{
                Log.d("tag1","현재시간 범위아님");
            }
	    }
    }

    /**
     * Expects exactly one space between a "-"-separated year-month-day and a ":"-separated
     * hour-minute-second; anything else throws, and onMessage logs it. The month is reduced by one
     * because Calendar months start at 0, so month "3" becomes index 2. Milliseconds are not reset
     * and keep the value from Calendar.getInstance.
     */
    private Calendar getDateTime(String strDatetime){
        Calendar cal = Calendar.getInstance();

        String[] strSplitDateTime = strDatetime.split(" ");
        String[] strSplitDate = strSplitDateTime[0].split("-");
        String[] strSplitTime = strSplitDateTime[1].split(":");
        cal.set(Integer.parseInt(strSplitDate[0]),Integer.parseInt(strSplitDate[1])-1,Integer.parseInt(strSplitDate[2]),Integer.parseInt(strSplitTime[0]),Integer.parseInt(strSplitTime[1]),Integer.parseInt(strSplitTime[2]));

        return cal;
    }

    private void Noti_Notification(Context p_context, String p_strTitle, String p_strMsg, String p_strTicker, String p_strUrl, PendingIntent p_pi) {
        // The large icon is decoded from resources on every call.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);

        NotificationManager w_nm = (NotificationManager) p_context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder w_builder = new NotificationCompat.Builder(p_context)
                .setLargeIcon(bm)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(p_strTitle)
                .setAutoCancel(true) // 사용자가 노티피케이션을 탭시 > 자동으로 삭제
                .setStyle(new NotificationCompat.BigTextStyle().bigText(p_strMsg))
                .setTicker(p_strTicker)
                .setContentText(p_strMsg)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(p_pi);

        // The fixed id 1, shared with Noti_PostComment, makes each new notification replace the
        // one currently shown.
        w_nm.notify(GCM_NOTIFICATION_ID, w_builder.build());
    }

    /**
     * Builds a post-comment notification that opens the app with the post number attached. Sound
     * and vibration follow the user's settings rather than always using both.
     */
    private void Noti_PostComment(int p_PostNo)
    {
        ApplicationSetting w_app = (ApplicationSetting)this.getApplicationContext();
        if (w_app.getMe().PostCommentNoti == 1) {
            Intent w_notificationIntent = null;
            // checkPlayApp picks MainActivity when true; otherwise the tap starts from
            // IntroActivity.
            if ( w_app.getXmppEndPoint().checkPlayApp() ) {
                w_notificationIntent = new Intent(this, MainActivity.class);
            }
            else {
                w_notificationIntent = new Intent(this, IntroActivity.class);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
            // PendingIntent, so a tap opens the most recent post number.
            w_notificationIntent.putExtra("PostNo", p_PostNo);
            w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent w_pendingIntentToApp = PendingIntent.getActivity(this, 0, w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
            NotificationManager w_nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder w_builder = new NotificationCompat.Builder(this)
                    .setLargeIcon(bm)
                    .setSmallIcon(R.mipmap.icon)
                    .setTicker(getString(R.string.noti_postcomment))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.noti_postcomment))
                    .setAutoCancel(true) // 사용자가 노티피케이션을 탭시 > 자동으로 삭제
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.noti_postcomment)))
                    .setContentIntent(w_pendingIntentToApp);
            // While playVideo is set, no defaults are applied and the notification is silent; with
            // both NotiSound and NotiVibration at 0, it is also silent.
            if(!w_app.getXmppEndPoint().playVideo)
            {
                if ( (w_app.getMe().NotiSound == 1) && (w_app.getMe().NotiVibration == 1) )
                {
                    w_builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                }
                else if ( (w_app.getMe().NotiSound == 1) && (w_app.getMe().NotiVibration == 0) )
                {
                    w_builder.setDefaults(Notification.DEFAULT_SOUND);
                }
                else if ( (w_app.getMe().NotiSound == 0) && (w_app.getMe().NotiVibration == 1) )
                {
                    w_builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }

            }
            w_nm.notify(GCM_NOTIFICATION_ID, w_builder.build());
        }
    }

    /**
     * Calls getEndAppListener only when checkPlayApp reports true; otherwise it does nothing.
     */
    private void endApp()
    {
        ApplicationSetting w_app = (ApplicationSetting)this.getApplicationContext();
        if ( w_app.getXmppEndPoint().checkPlayApp() ) {
            w_app.getXmppEndPoint().getEndAppListener();
        }
    }
}
