/*
 * Runs the app's main screen: a left drawer menu, a bottom tab bar and one content area that shows
 * a single fragment at a time. It keeps its own back history as FRAG_* ids in arrStackFrag,
 * alongside lists of the UserInfo, WritingInfo and CommunityInfo objects shown. Each Frag* method
 * removes the current fragment, edits the history, adds a new fragment and sets the title.
 * onBackPressed pops an id and replays the matching Frag* call, and m_IntLastFrag tells that call
 * which data list to trim. At startup, init reads the intent and server requests fill popups,
 * refund and check-in data.
 */
package com.melrazo.chat.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.MsgUserAdapter;
import com.melrazo.chat.data.CommunityInfo;
import com.melrazo.chat.data.MatchingInfo;
import com.melrazo.chat.data.PopupInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.WritingInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.fragment.BlockListFragment;
import com.melrazo.chat.ui.fragment.ChatFragment;
import com.melrazo.chat.ui.fragment.CommunityFragment;
import com.melrazo.chat.ui.fragment.CommunityViewFragment;
import com.melrazo.chat.ui.fragment.EditprofileDialogFragment;
import com.melrazo.chat.ui.fragment.EndDialogFragment;
import com.melrazo.chat.ui.fragment.FriendFragment;
import com.melrazo.chat.ui.fragment.MainFragment;
import com.melrazo.chat.ui.fragment.MessageFragment;
import com.melrazo.chat.ui.fragment.MoreFragment;
import com.melrazo.chat.ui.fragment.MsgUserListFragment;
import com.melrazo.chat.ui.fragment.PaypalFragment;
import com.melrazo.chat.ui.fragment.PhotoFragment;
import com.melrazo.chat.ui.fragment.ProfileEditFragment;
import com.melrazo.chat.ui.fragment.ProfileFragment;
import com.melrazo.chat.ui.fragment.ProfileReadFragment;
import com.melrazo.chat.ui.fragment.RankFragment;
import com.melrazo.chat.ui.fragment.RefundDialogFragment;
import com.melrazo.chat.ui.fragment.SettingsFragment;
import com.melrazo.chat.ui.fragment.ShopFragment;
import com.melrazo.chat.ui.fragment.YorNDialogFragment;
import com.melrazo.chat.util.Util;
import com.melrazo.chat.xmpp.EndAppListener;
import com.melrazo.chat.xmpp.SettingsListener;
import com.melrazo.chat.xmpp.XmppEndPoint;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.igaworks.IgawCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the callback interfaces of the dialogs and the message-user adapter it works with, so
 * those components report choices by calling onDialogYes, onDialogOk, onClose, onMsgUser_Click and
 * the like on this activity. The Frag* methods and shared lists such as m_ArrayUserInfo and
 * m_arrCommunityInfo are public, so other classes can drive navigation and read list data. Each
 * switch builds a new fragment instance, so fields here are what survives a switch.
 */
public class MainActivity extends FragmentActivity implements MsgUserAdapter.OnMsgUserListener, EndDialogFragment.OnDialogEndInputListener, YorNDialogFragment.OnDialogYorNInputListener, EndAppListener, EditprofileDialogFragment.OnEditListener, RefundDialogFragment.OnDialogRefundListener {
    String TAG = "MainActivity";
    private ApplicationSetting m_app = null;

    public String pakagename = "com.newfacedate.com";
    /**
     * The fragment currently placed in R.id.main_content. Each Frag* method removes it in the same
     * transaction that adds its replacement and then points this field at the new one.
     * fregmentStart adds whatever it is given and leaves this field alone.
     */
    private Fragment fragment = null;

    private ImageView m_main_img_details, m_to_menu_btn_phto, m_to_menu_btn_rank, m_to_menu_btn_talk, m_to_menu_btn_video, m_to_menu_btn_cum;
    private TextView m_to_menu_txt_video, m_to_menu_txt_talk, m_to_menu_txt_cum, m_to_menu_txt_phto, m_to_menu_txt_rank, m_to_menu_txt_more;
    private ImageView m_btn_search;
    private EditText m_etSearch;
    private LinearLayout m_btn_CheckIn, m_btn_CheckInLine, m_ll_btn_TopMenu;
    private TextView m_txt_CheckIn;

    /**
     * Mirrors the drawer video switch, where true means it shows on. setVideoCall loads it from
     * getMe().VideoState and setUserVideoState flips it, so it must match that state for a tap to
     * toggle in the right direction.
     */
    private boolean videoBtnCheck = true;
    /**
     * Blink phase of the gift button: true means the next handler tick shows the blank image.
     */
    private boolean m_NewGiftTurn = false;
    /**
     * Navigation history as FRAG_* ids, with the top at the end. Tab and menu actions reset it to
     * one root id before pushing the new screen. onBackPressed pops the top and re-shows the id
     * that is then on top. Ids are removed by value through remove(Integer), not by index.
     */
    private ArrayList<Integer> arrStackFrag = new ArrayList();
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView mainTitle, txtMenuHeart, txtMenuCoin, txtMenuNickName;
    private ImageView imgVipLevel;
    private View menuDrawerView;
    public NetworkImageView imgUserImage;
    private ImageView btnVideo, btnVideoTollFree;
    public ImageView main_btn_btm_gift;
    public LinearLayout main_btn_btm_gift_li;
    /**
     * Screen ids stored in arrStackFrag and switched on in onBackPressed. FRAG_SHOP doubles as an
     * activity request code in onActivityResult.
     */
    private static final int FRAG_MAIN = 1000; //main
    private static final int FRAG_PROFILE = 1001; //profile
    private static final int FRAG_PROFILE_EDIT = 1002; //profile edit
    private static final int FRAG_FRIEND = 1003; //friends
    private static final int FRAG_BLOCK = 1004; //BlockList
    private static final int FRAG_MESSAGE = 1005; //Message
    private static final int FRAG_SHOP = 1006; //Shop
    private static final int FRAG_REFUND = 1007; // refund
    private static final int FRAG_SETTING = 1008; //Setting

    private static final int FRAG_PROFILE_READ = 1010; //profile
    private static final int FRAG_COMMUNITY = 1011; //movecommunity
    private static final int FRAG_COMMUNITY_VIEW = 1012; //communityView
    private static final int FRAG_CHAT = 1013; //chat
    private static final int FRAG_SOMCHAT = 1014; //somchat
    private static final int FRAG_MORE = 1015; //more
    private static final int FRAG_RANK = 1016; //rank
    private static final int FRAG_PHOTO = 1017; //photo

    /**
     * Values of the go_profile intent extra. onResume compares against PROFILE_NICKNAME, and init
     * treats the value 1 as a request to open a profile built from extras.
     */
    public static final int PROFILE_BASIC = 0;
    public static final int PROFILE_NICKNAME = 1;
    public static final int PROFILE_SIGNUP = 2;

    /**
     * Activity request codes. onActivityResult in this class reacts to RANDOM_VIDEO, FRAG_SHOP and
     * the literal 1001.
     */
    public static final int REQ_PROFILE_WRITE = 101;
    public static final int REQ_VIDEO_AI = 102;// 랜덤 화채 resultCode
    private static final int RANDOM_VIDEO = 103;
    public static final int REQ_CHAT_WRITE = 104;// 채팅 resultCode

    /**
     * Busy flags. Each is false while a server request started from the drawer is in flight, so
     * further taps are ignored until the callback sets it back to true. blVideoState is shared by
     * the video switch and the check-in button, so either action blocks the other until its reply
     * arrives.
     */
    private boolean blVideoState = true;
    private boolean blVideoTollFreeState = true;
    private static long m_lExitTime = 0;
    /**
     * Blink phase of the message button, where true means the next tick shows the blank image.
     * mNewMsgHandlerOff resets it to true.
     */
    private boolean m_NewMsgTurn = true;// 新消息提示
    private boolean m_NewMsg = false;

    /**
     * Post number from the PostNo extra. onCreate opens that post when it is above zero, and
     * getPostNo sets it back to 0.
     */
    public int m_PostNo = 0;
    /**
     * Copy of the go_shop extra. It defaults to FRAG_SHOP (1006) when absent, so only an explicit
     * 1 counts as a shop request. That value also skips the location lookup in onCreate and the
     * popup and refund checks in init.
     */
    public int m_Shop = 0;
    int profile = 0;//프로필 화면

    public int m_ArrayUserInfoPosition;
    public int m_Select = 0;
    public int p_Select = 0;
    /**
     * Data lists kept in step with arrStackFrag. They hold the user, post, community post and
     * matching objects of the screens in the history, so going back can rebuild an earlier screen
     * with the same object. They are trimmed during back navigation and cleared whenever a tab or
     * menu item resets the history.
     */
    private ArrayList<UserInfo> arrStackUserInfo = new ArrayList();
    private ArrayList<WritingInfo> arrStackWritingInfo = new ArrayList();
    private ArrayList<CommunityInfo> arrStackCommunityInfo = new ArrayList();
    private ArrayList<MatchingInfo> arrStackMatchingInfo = new ArrayList();

    public ArrayList<UserInfo> m_ArrayUserInfo;

    public ArrayList<MatchingInfo> m_arrMatchingInfo;
    /**
     * Id popped by the latest onBackPressed. FragProfile, FragProfilePostRead and
     * FragCommunityView read it to learn which data list held the screen being left.
     */
    private int m_IntLastFrag = FRAG_MAIN;
    private ImageLoader m_volleyImageLoader = null;

    public int m_ArrayCommunityPosition;
    public int m_ArrayMatchingPosition;
    /**
     * Value of the movefreg extra. Non-zero means the activity opened in profile-edit mode: the
     * top menu is hidden, the drawer closes itself when opened or dragged, and Back shows the end
     * dialog instead of walking the history.
     */
    public int m_profile_action;
    private EndDialogFragment m_EndDialogFragment;
    private YorNDialogFragment m_YorNDialogFragment;
    private RefundDialogFragment m_RefundDialogFragment;
    private EditprofileDialogFragment m_EditprofileDialogFragment;
    public ArrayList<CommunityInfo> m_arrCommunityInfo;
    private SettingsListener m_SettingsListener = null;

    /**
     * Popup entries from the server. getpopupimg appends each reply's Lists to it.
     */
    public ArrayList<PopupInfo> m_arrPopupInfo = new ArrayList<PopupInfo>();


    //new user 자동화상채팅
    public Handler newuserHandler = new Handler() {
          // Runs when the delayed message scheduled by init or onDialogOk arrives, 5 to 20 seconds
          // later. While getMe().NewUser is set, it asks the server whether an automatic video
          // call should start. videoIndex 1 means yes, and the first user in the reply is the one
          // called.
          public void handleMessage(Message msg) {
            if (m_app.getMe().NewUser) {
                m_app.getWeb().getCheckNewUser(MainActivity.this, m_app.getMe().UserId, new Net.OnResponseListener() {

                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
                        try {
                            // On videoIndex 1 a message is stored locally for that user and the
                            // user is added to the message-user list as unread. The video connect
                            // screen then opens as the receiving side (SendCall false), and any
                            // other pending tick is dropped. NewUser stays set on this path. Any
                            // other index clears NewUser and saves it, so later launches skip the
                            // check.
                            if (w_result.videoIndex == 1) {
                                Long sendtime = System.currentTimeMillis();
                                String w_strMsg = m_app.getResources().getString(R.string.msguser_video);
                                // The message text is a fixed string resource, and the three zeros
                                // are passed to the database unchanged. The same sendtime is used
                                // for the message and for the list entry, so both carry one
                                // timestamp.
                                m_app.getDbManager().addMessage(w_result.Users.get(0).UserId, w_strMsg, sendtime, 0, 0, 0);
                                boolean readCheckbool = false;
                                int readCheck = 0;
                                m_app.getDbManager().addMsgUser(w_result.Users.get(0).UserId, w_result.Users.get(0).ImageUrl, w_result.Users.get(0).NickName, w_result.Users.get(0).Sex, sendtime, w_strMsg, readCheckbool, w_result.Users.get(0).VipLevel);
                                Intent intent = new Intent(MainActivity.this, VideoConnectActivity.class);
                                intent.putExtra("user", w_result.Users.get(0));
                                intent.putExtra("SendCall", false);
                                startActivity(intent);
                                m_app.getMe().save(MainActivity.this);
                                newuserHandler.removeMessages(0);
                            } else {
                                m_app.getMe().NewUser = false;
                                m_app.getMe().save(MainActivity.this);
                            }
                        }catch(IndexOutOfBoundsException e){
                            m_app.getMe().NewUser = false;
                            m_app.getMe().save(MainActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        // Failures are only logged. NewUser stays set, so a later launch schedules
                        // the check again.
                        Log.d("tag1", "p_ErrCode : " + p_ErrCode + "p_strErrorMsg : " + p_strErrorMsg);
                    }
                });
            }
        }
    };

    // Blinks the gift button
    private Handler mNewGiftHandler = new Handler() {
        // Toggles the gift icon: the icon shows for 1000 ms, then the blank image for 500 ms, a
        // 1500 ms cycle. removeMessages(0) before each send leaves one pending tick, so when
        // onResume or getpopupimg sends another message the two chains merge into one at the next
        // tick.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (m_NewGiftTurn) {
                m_NewGiftTurn = false;
                main_btn_btm_gift.setImageResource(R.drawable.main_bt_blank);
                mNewGiftHandler.removeMessages(0);
                mNewGiftHandler.sendEmptyMessageDelayed(0, 500);
            } else {
                m_NewGiftTurn = true;
                main_btn_btm_gift.setImageResource(R.drawable.gift_icon);
                mNewGiftHandler.removeMessages(0);
                mNewGiftHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    //新消息提示
    private Handler mNewMsgHandler = new Handler() {
        // Same blink for the message button: blank for 500 ms, icon for 1000 ms. It does not
        // remove pending ticks before sending. mNewMsgHandlerOff is where pending ticks are
        // cleared.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (m_NewMsgTurn) {
                m_NewMsgTurn = false;
                main_btn_btm_send.setImageResource(R.drawable.main_bt_blank);
                mNewMsgHandler.sendEmptyMessageDelayed(0, 500);
            } else {
                m_NewMsgTurn = true;
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
                mNewMsgHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };
    /**
     * Bottom message button, found in init. mNewMsgHandler and mNewMsgHandlerOff write to it, so
     * neither may run before init.
     */
    private ImageView main_btn_btm_send;

    /**
     * Receiver for location provider changes, created and registered in initLocationListener.
     */
    private BroadcastReceiver m_brLocationProvidersChanged = null;

    /**
     * A non-null saved state means the system is recreating this activity. Instead of restoring,
     * it finishes and starts the intro screen with CLEAR_TOP. finish() does not return early, so
     * the setup below still runs for the closing instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null)
        {
            finish();
            m_app = (ApplicationSetting) getApplicationContext();
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags ( Intent. FLAG_ACTIVITY_CLEAR_TOP) ;
            startActivity(intent);
        }

        // Passing null to super keeps FragmentActivity from restoring previously attached
        // fragments. This activity rebuilds its content itself and tracks it in fragment and
        // arrStackFrag.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        m_app = (ApplicationSetting) getApplicationContext();

        // The edit-profile dialog is built before init, is non-cancelable so only its own buttons
        // close it, and is shown right away when SignupType is "1". Its callbacks onDialogOk and
        // onDialogNo are in this class.
        m_EditprofileDialogFragment = EditprofileDialogFragment.newInstance(this);
        m_EditprofileDialogFragment.setCancelable(false);

        if (m_app.getMe().SignupType.equals("1")) {
            m_EditprofileDialogFragment.show(getSupportFragmentManager());
        }

        // init must come first: it reads the intent into m_Shop and m_PostNo, finds the views used
        // below, and creates m_YorNDialogFragment, which initLocationListener may show.
        init();
        // 상점탭 진입 시 gps 조회 안하게 함.
        if (m_Shop != 1)
            try {
                // Exceptions from the location setup are swallowed, so startup continues without a
                // location fix.
                initLocationListener();
            } catch (Exception e) {
            }

        m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat_on);
        // Resets the message button and starts it blinking if the local database reports new
        // messages.
        mNewMsgHandlerOff();

        // Opening a specific post first puts the own profile under it. getPostNo then shows the
        // post, which pushes FRAG_PROFILE_READ, so Back leads to the own profile. Example: [1000]
        // becomes [1000, 1001] here and [1000, 1001, 1010] once the post arrives.
        if (m_PostNo > 0) {
            arrStackFrag.add(FRAG_PROFILE);
            arrStackUserInfo.add(m_app.getMe());
            getPostNo(m_PostNo);
        } else {
            // Otherwise the fragment chosen in init becomes the first content. Nothing is attached
            // yet, so nothing is removed.
            fregmentStart(fragment);
        }
        // A go_shop of 1 replaces the first screen with the shop. The history is reset so it ends
        // as [FRAG_MAIN, FRAG_SHOP], and Back returns to the main list.
        if (m_Shop == 1) {
            arrStackCommunityInfo.clear();
            arrStackWritingInfo.clear();
            arrStackUserInfo.clear();
            arrStackFrag.clear();
            arrStackFrag.add(0, FRAG_MAIN);
            FragShop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes the IgawCommon session started in onResume, keeping the two calls paired across
        // each pause and resume.
        IgawCommon.endSession();

    }

    @Override
    protected void onResume() {
        super.onResume();

        IgawCommon.startSession(this);

        try {
            // Marks the app as in the foreground for the XMPP endpoint. A NullPointerException
            // here, such as from an endpoint not created yet, is ignored.
            m_app.getXmppEndPoint().setPlayApp(true);
            m_app.getXmppEndPoint().onoffApp = true;
        } catch (NullPointerException e) {

        }

        // Each return to the screen reloads heart and coin counts from the server and cancels
        // notification id 1.
        refreshItem();
        clearNotification();

        // A local variable that shadows the profile field. It is read from the intent on every
        // resume.
        int profile = getIntent().getIntExtra("go_profile", PROFILE_BASIC);
        SharedPreferences w_sp = getSharedPreferences("UserInfo", 0);
        // w_FistPaymentCheck drives the gift button below. chaMsg is a one-shot flag: when
        // non-zero it suppresses one automatic jump to the message list and is then reset to 0.
        int w_FistPaymentCheck = w_sp.getInt("w_FistPaymentCheck", 0);
        int w_chaMsg = w_sp.getInt("chaMsg", 0);

        try {
            // With new messages the screen jumps to the message list. It does not jump if the top
            // id is the shop, profile edit or a message screen, or if the intent asked for
            // PROFILE_NICKNAME. Example: top 1000 with chaMsg 0 opens FragMsg, while chaMsg 1 only
            // clears the flag. The catch also covers get on an empty history, where size()-1 is
            // -1.
            if (m_app.getDbManager().getNewMsgCheck()) {
                if (arrStackFrag.get(arrStackFrag.size() - 1) != FRAG_SHOP && (profile != PROFILE_NICKNAME)) {
                    if (arrStackFrag.get(arrStackFrag.size() - 1) != FRAG_PROFILE_EDIT && arrStackFrag.get(arrStackFrag.size() - 1) != FRAG_MESSAGE) {
                        if (!(w_chaMsg == 0)) {
                            SharedPreferences.Editor w_editor = w_sp.edit();
                            w_editor.putInt("chaMsg", 0);
                            w_editor.commit();
                        } else {
                            FragMsg();
                        }
                        m_NewMsg = false;
                    }
                }
            }
        } catch (Exception e) {

        }

        // Sex 1 never sees the gift button. For others it shows and blinks only when
        // w_FistPaymentCheck is 1. init resets that flag to 0, and getpopupimg sets it when a
        // popup link contains the shop call.
        if (m_app.getMe().Sex == 1) {
            m_NewGiftTurn = false;
            main_btn_btm_gift_li.setVisibility(View.GONE);
            mNewGiftHandlerOff();
        } else {
            if (w_FistPaymentCheck == 1) {
                m_NewGiftTurn = true;
                main_btn_btm_gift_li.setVisibility(View.VISIBLE);
                mNewGiftHandler.sendEmptyMessageDelayed(0, 500);
            } else {

                m_NewGiftTurn = false;
                main_btn_btm_gift_li.setVisibility(View.GONE);
                mNewGiftHandlerOff();
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Tells the endpoint the app is no longer in front and hides the keyboard.
            // getCurrentFocus() is null when no view has focus, and the resulting
            // NullPointerException is ignored.
            m_app.getXmppEndPoint().onoffApp = false;
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops every pending tick on the three handlers, so no delayed message reaches this
        // activity after it is destroyed, including the 5 to 20 second new-user check.
        newuserHandler.removeCallbacksAndMessages(null);
        mNewGiftHandler.removeCallbacksAndMessages(null);
        mNewMsgHandler.removeCallbacksAndMessages(null);

        try {
            // Clears both foreground markers on the endpoint. A missing endpoint is tolerated as
            // in onResume.
            m_app.getXmppEndPoint().setPlayApp(false);
            m_app.getXmppEndPoint().onoffApp = false;
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the Back press, and nothing else happens.
        if (drawerLayout.isDrawerOpen(menuDrawerView))
            drawerLayout.closeDrawer(menuDrawerView);
        else {
            // The history is walked only outside profile-edit mode and when something sits above
            // the root. The popped id goes into m_IntLastFrag before the next Frag* call so that
            // call can trim the right data list.
            if (m_profile_action == 0 && arrStackFrag.size() > 1) {
                m_IntLastFrag = arrStackFrag.get(arrStackFrag.size() - 1);

                arrStackFrag.remove(arrStackFrag.size() - 1);

                // Re-shows the new top. Example: history [1000, 1001, 1010], writing list [w1],
                // user list [u1]. 1010 is popped and FragProfile(u1, false) runs. Because the last
                // id was FRAG_PROFILE_READ it pops w1, then pops u1 and pushes it back, leaving
                // [1000, 1001] and [u1].
                switch (arrStackFrag.get(arrStackFrag.size() - 1)) {
                    case FRAG_MAIN:
                        FragMain(false);
                        break;
                    case FRAG_PROFILE:
                        if (arrStackUserInfo.size() > 0)
                            FragProfile(arrStackUserInfo.get(arrStackUserInfo.size() - 1), false);
                        else
                            FragProfile(m_app.getMe(), false);
                        break;
                    // FragProfileEdit, FragShop and FragCommunity remove any earlier copy of their
                    // own id before pushing it. FragFreind, FragBlockList, FragRefund and
                    // FragSettings rebuild the history as [FRAG_MAIN, id].
                    case FRAG_PROFILE_EDIT:
                        FragProfileEdit();
                        break;
                    case FRAG_FRIEND:
                        FragFreind();
                        break;
                    case FRAG_BLOCK:
                        FragBlockList();
                        break;
                    case FRAG_SHOP:
                        FragShop();
                        break;
                    case FRAG_REFUND:
                        FragRefund(0);
                        break;
                    case FRAG_SETTING:
                        FragSettings();
                        break;
                    // Without a stored post, the own profile is shown instead.
                    case FRAG_PROFILE_READ:
                        if (arrStackWritingInfo.size() > 0)
                            FragProfilePostRead(arrStackWritingInfo.get(arrStackWritingInfo.size() - 1), false);
                        else
                            FragProfile(m_app.getMe(), false);
                        break;
                    case FRAG_COMMUNITY:
                        FragCommunity();
                        break;
                    // With no stored community post, the history and data lists are reset and the
                    // community list is shown, giving [FRAG_MAIN, FRAG_COMMUNITY].
                    case FRAG_COMMUNITY_VIEW:
                        if (arrStackCommunityInfo.size() > 0)
                            FragCommunityView(arrStackCommunityInfo.get(arrStackCommunityInfo.size() - 1), false);
                        else {
                            arrStackCommunityInfo.clear();
                            arrStackWritingInfo.clear();
                            arrStackUserInfo.clear();
                            arrStackFrag.clear();
                            arrStackFrag.add(0, FRAG_MAIN);
                            FragCommunity();
                        }
                        break;
                    // Going back to a more, rank or photo id lands on the main list, which resets
                    // the history. Example: the rank tab leaves [1016, 1016], so one Back pops to
                    // [1016] and FragMain replaces everything with [1000].
                    case FRAG_MORE:
                        FragMain(false);
                        break;
                    case FRAG_RANK:
                        FragMain(false);
                        break;
                    case FRAG_PHOTO:
                        FragMain(false);
                        break;
                    // When matching data is stored, chat is rebuilt with an empty user list.
                    // Otherwise the history is reset first, so FragChat leaves [FRAG_MAIN,
                    // FRAG_CHAT].
                    case FRAG_CHAT:
                        if (arrStackMatchingInfo.size() > 0) {
                            m_ArrayUserInfo.clear();
                            FragChat(false);
                        } else {
                            arrStackMatchingInfo.clear();
                            arrStackCommunityInfo.clear();
                            arrStackWritingInfo.clear();
                            arrStackUserInfo.clear();
                            arrStackFrag.clear();
                            m_ArrayUserInfo.clear();
                            arrStackFrag.add(0, FRAG_MAIN);
                            FragChat(false);
                        }
                        break;
                }
            } else {
                // At the root, or in profile-edit mode, Back opens the end dialog. Its
                // onDialogLeave and onDialogReview callbacks finish the activity.
                m_EndDialogFragment.show(getSupportFragmentManager());
            }
        }
    }

    /**
     * Shows the top menu only when m_profile_action is 0. It is public, so it can be called after
     * that field changes elsewhere.
     */
    public void quickMenuCheck() {
        if (m_profile_action == 0)
            m_ll_btn_TopMenu.setVisibility(View.VISIBLE);
        else
            m_ll_btn_TopMenu.setVisibility(View.GONE);
    }

    private void init() {
        // Stores the application object in m_app again. onCreate has already assigned it.
        app_setting();

        try {
            // Registers this activity as the endpoint's end-app listener, so onEndAppMessage can
            // close it.
            m_app.getXmppEndPoint().setPlayApp(true);
            m_app.getXmppEndPoint().setEndAppListener(this);
        } catch (NullPointerException e) {

        }

        m_to_menu_btn_video = (ImageView) findViewById(R.id.to_menu_btn_video);
        m_to_menu_btn_talk = (ImageView) findViewById(R.id.to_menu_btn_talk);
        m_to_menu_btn_cum = (ImageView) findViewById(R.id.to_menu_btn_cum);
        m_to_menu_btn_phto = (ImageView) findViewById(R.id.to_menu_btn_phto);
        m_main_img_details = (ImageView) findViewById(R.id.main_img_details);
        m_to_menu_txt_video = (TextView) findViewById(R.id.to_menu_txt_video);
        m_to_menu_txt_talk = (TextView) findViewById(R.id.to_menu_txt_talk);
        m_to_menu_txt_cum = (TextView) findViewById(R.id.to_menu_txt_cum);
        m_to_menu_txt_phto = (TextView) findViewById(R.id.to_menu_txt_phto);
        m_to_menu_txt_rank = (TextView) findViewById(R.id.to_menu_txt_rank);
        m_to_menu_txt_more = (TextView) findViewById(R.id.main_txt_details);
        m_ll_btn_TopMenu = (LinearLayout) findViewById(R.id.main_ll_topmenu);
        m_btn_CheckIn = (LinearLayout) findViewById(R.id.menu_btn_checkin);
        m_btn_CheckInLine = (LinearLayout) findViewById(R.id.menu_btn_checkin_line);
        m_txt_CheckIn = (TextView) findViewById(R.id.menu_txt_checkin);
        main_btn_btm_send = (ImageView) findViewById(R.id.main_btn_btm_send);
        m_to_menu_btn_rank = (ImageView) findViewById(R.id.to_menu_btn_rank);
        main_btn_btm_gift = (ImageView) findViewById(R.id.main_btn_btm_gift);
        main_btn_btm_gift_li = (LinearLayout) findViewById(R.id.main_btn_btm_gift_li);

        // Needs the check-in views found just above. It also starts the check-in info request,
        // whose reply fills the text later.
        func_CheckInMenu();

        // The shared lists start empty here. btnMenuChange clears them again on each drawer or tab
        // tap.
        m_ArrayUserInfo = new ArrayList<>();
        m_arrCommunityInfo = new ArrayList<>();
        m_arrMatchingInfo = new ArrayList<>();
        m_profile_action = 0;

        Intent intent = getIntent();
        // m_Shop falls back to FRAG_SHOP (1006), not 0, when go_shop is absent, so only an
        // explicit 1 selects the shop path.
        m_Shop = intent.getIntExtra("go_shop", FRAG_SHOP);
        profile = intent.getIntExtra("go_profile", 0);

        if (intent != null) {
            // A non-zero movefreg is passed to ProfileEditFragment as its mode and hides the top
            // menu. Zero starts on the main list with an empty search term.
            m_profile_action = intent.getIntExtra("movefreg", 0);
            m_NewMsg = intent.getBooleanExtra("NewMsg", false);
            m_PostNo = intent.getIntExtra("PostNo", 0);
            m_Shop = intent.getIntExtra("go_shop", FRAG_SHOP);

            if (m_profile_action != 0) {
                fragment = ProfileEditFragment.newInstance(m_profile_action);
                m_ll_btn_TopMenu.setVisibility(View.GONE);
            } else {
                fragment = MainFragment.newInstance("");
                m_ll_btn_TopMenu.setVisibility(View.VISIBLE);
            }
            // A go_profile of 1 opens another user's profile from string extras. userid, age,
            // videostate, viplevel and sex must each hold a decimal integer, since
            // Integer.parseInt throws on null or other text. FragProfile pushes FRAG_PROFILE here,
            // and FRAG_MAIN is inserted at index 0 further down, giving [FRAG_MAIN, FRAG_PROFILE].
            if (profile == 1) {
                UserInfo userprofile = new UserInfo();

                String userid = intent.getStringExtra("userid");
                String imageurl = intent.getStringExtra("imageurl");
                String flagcode = intent.getStringExtra("flagcode");
                String nickname = intent.getStringExtra("nickname");
                String sex = intent.getStringExtra("sex");
                String age = intent.getStringExtra("age");
                String viplevel = intent.getStringExtra("viplevel");
                String videostate = intent.getStringExtra("videostate");
                String motto = intent.getStringExtra("motto");

                userprofile.UserId = Integer.parseInt(userid);
                userprofile.ImageUrl = imageurl;
                userprofile.NickName = nickname;
                userprofile.Age = Integer.parseInt(age);
                userprofile.VideoState = Integer.parseInt(videostate);
                userprofile.VipLevel = Integer.parseInt(viplevel);
                userprofile.FlagCode = flagcode;
                userprofile.Sex = Integer.parseInt(sex);
                userprofile.Motto = motto;

                FragProfile(userprofile, true);
            }
            //new user 자동화상채팅
            if (m_app.getMe().SignupType.equals("0") && m_app.getMe().NewUser) {
                // Delay in ms. Math.random() is in [0, 1), so the truncated product is 0..15000
                // and the delay 5000..20000. Example: 0.5 gives 7500 + 5000 = 12500 ms.
                int ran_num = (int) (Math.random() * 15001) + 5000;
                Log.d("tag random", ran_num + "");
                Log.d("tag random", m_app.getMe().NewUser + "");
                newuserHandler.sendEmptyMessageDelayed(0, ran_num);
            }
        } else {
            fragment = MainFragment.newInstance("");
            m_ll_btn_TopMenu.setVisibility(View.VISIBLE);
        }

        // Index 0 keeps FRAG_MAIN at the root even when FragProfile above has already pushed an
        // id.
        arrStackFrag.add(0, FRAG_MAIN);

        mainTitle = (TextView) findViewById(R.id.main_txt_subject);
        // The title starts as the app name and is replaced by the first Frag* or fregmentStart
        // call.
        mainTitle.setText(getString(R.string.app_name));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        menuDrawerView = findViewById(R.id.left_drawer);

        btnVideo = (ImageView) findViewById(R.id.menu_btn_video);
        btnVideoTollFree = (ImageView) findViewById(R.id.menu_btn_video_tollfree);
        // Loads both switch images and videoBtnCheck from getMe(). btnVideo and btnVideoTollFree
        // must be found first.
        setVideoCall();

        m_volleyImageLoader = m_app.getImageLoader();

        imgUserImage = (NetworkImageView) findViewById(R.id.menu_img_user_face);
        imgVipLevel = (ImageView) findViewById(R.id.menu_img_viplevel);
        txtMenuNickName = (TextView) findViewById(R.id.menu_txt_nickname);
        txtMenuHeart = (TextView) findViewById(R.id.menu_txt_heart);
        txtMenuCoin = (TextView) findViewById(R.id.menu_txt_coin);

        // A null, single-space or empty URL counts as no photo. A default face by sex is set
        // instead of starting a network load.
        if (m_app.getMe().ImageUrl != null && !" ".equals(m_app.getMe().ImageUrl) && !m_app.getMe().ImageUrl.isEmpty())
            imgUserImage.setImageUrl(m_app.getMe().ImageUrl, m_volleyImageLoader);
        else {
            if (m_app.getMe().Sex == 1)
                imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
            else
                imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
        }

        // Dialogs are created once and reused. The Yes/No and refund dialogs are non-cancelable,
        // so they end only through their callbacks.
        m_EndDialogFragment = EndDialogFragment.newInstance(this);
        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);
        m_RefundDialogFragment = RefundDialogFragment.newInstance(this);
        m_RefundDialogFragment.setCancelable(false);

        // Every creation clears the event-shop and first-payment flags and hides the gift button.
        // It reappears only once getpopupimg sets the flag again.
        SharedPreferences w_sp = getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor w_editor = w_sp.edit();
        w_editor.putInt("EventShop", 0);
        w_editor.putInt("w_FistPaymentCheck", 0);

        m_NewGiftTurn = false;
        main_btn_btm_gift_li.setVisibility(View.GONE);
        mNewGiftHandlerOff();
        w_editor.commit();

        // The popup and refund checks run only on a normal start, with no profile jump and no shop
        // request. A popup check reply with videoIndex 1 triggers getpopupimg.
        if (profile == 0) {
            if (m_Shop != 1) {
                m_app.getWeb().getCheckPopup(this, m_app.getMe().UserId, new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
                        if (w_result.videoIndex == 1) {
                            getpopupimg();
                        }
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {

                    }
                });

                getRefund();
            }
        }

        m_btn_search = (ImageView) findViewById(R.id.menu_btn_search);
        m_etSearch = (EditText) findViewById(R.id.menu_et_search);

        m_etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The search icon shows its on image while the field holds at least one character.
                if (m_etSearch.length() > 0)
                    m_btn_search.setImageResource(R.drawable.menu_btn_search_on);
                else
                    m_btn_search.setImageResource(R.drawable.menu_btn_search_off);

            }
        });


        // Opening the drawer hides the keyboard and refreshes the level badge, nickname, hearts
        // and coins from getMe(). %,d groups digits, so 12345 shows as 12,345 in a comma-grouping
        // locale. In profile-edit mode both opening and sliding close the drawer again.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.mipmap.icon, R.string.drawer_open, R.string.drawer_close) {


            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
                hideKeypad();

                if (m_profile_action != 0) {
                    drawerLayout.closeDrawer(menuDrawerView);
                }

                if (drawerView.equals(menuDrawerView)) {
                    checkLevel();
                    txtMenuNickName.setText(m_app.getMe().NickName);
                    txtMenuHeart.setText(String.format("%,d", m_app.getMe().Heart));
                    txtMenuCoin.setText(String.format("%,d", m_app.getMe().Coin));
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (m_profile_action != 0) {
                    drawerLayout.closeDrawer(menuDrawerView);
                }
            }
        };

        // The toggle is registered as the drawer's listener, so its open and slide callbacks above
        // receive the drawer events.
        drawerLayout.setDrawerListener(drawerToggle);

    }

    /**
     * Assigns the application object to m_app and returns it, so callers get the instance the
     * activity works with.
     */
    public ApplicationSetting app_setting() {
        return m_app = (ApplicationSetting) getApplicationContext();

    }

    /**
     * VipLevel 1 to 4 picks the bronze, silver, gold or diamond badge. Any other value hides the
     * badge.
     */
    private void checkLevel() {
        switch (m_app.getMe().VipLevel) {
            case 1:
                imgVipLevel.setImageResource(R.drawable.level_bronze);
                imgVipLevel.setVisibility(View.VISIBLE);
                break;
            case 2:
                imgVipLevel.setImageResource(R.drawable.level_silver);
                imgVipLevel.setVisibility(View.VISIBLE);
                break;
            case 3:
                imgVipLevel.setImageResource(R.drawable.level_gold);
                imgVipLevel.setVisibility(View.VISIBLE);
                break;
            case 4:
                imgVipLevel.setImageResource(R.drawable.level_dia);
                imgVipLevel.setVisibility(View.VISIBLE);
                break;
            default:
                imgVipLevel.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Both branches hide m_btn_CheckIn. Sex 1 shows m_btn_CheckInLine, and everyone else gets
     * neither. The check-in text arrives later from func_getCheckInInfo.
     */
    private void func_CheckInMenu() {
        func_getCheckInInfo();

        if (m_app.getMe().Sex == 1) {
            m_btn_CheckIn.setVisibility(View.GONE);
            m_btn_CheckInLine.setVisibility(View.VISIBLE);
        } else {
            m_btn_CheckIn.setVisibility(View.GONE);
            m_btn_CheckInLine.setVisibility(View.GONE);
        }
    }

    /**
     * Overwrites the cached heart and coin counts on getMe() without saving them. Error toasts in
     * this class look the server message up as a string resource name through getIdentifier. When
     * that returns 0 the raw text is shown instead, and a message that matches a defined string
     * name shows that string.
     */
    private void refreshItem() {
        m_app.getWeb().getUserItem(this, m_app.getMe().UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;

                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().Coin = w_result.Coin;
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(MainActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clears m_PostNo first, so a later call does not repeat the jump. On failure the pre-pushed
     * history and user list are emptied and the fragment chosen in init is added instead.
     */
    private void getPostNo(int p_PostNo) {
        m_PostNo = 0;
        m_app.getWeb().getPost(this, p_PostNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetPostResult w_result = (Net.GetPostResult) p_result;

                goPost(w_result.WritingInfo);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(MainActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();

                arrStackFrag.clear();
                arrStackUserInfo.clear();
                fregmentStart(fragment);
            }
        });
    }

    /**
     * A null post from the server is ignored, and the content area stays as it is.
     */
    private void goPost(WritingInfo p_WritingInfo) {
        if (p_WritingInfo != null) {
            FragProfilePostRead(p_WritingInfo, true);
        }
    }

    /**
     * Click handler bound to the menu icon. It opens the left drawer.
     */
    public void openMenu(View v) {
        drawerLayout.openDrawer(menuDrawerView);
    }

    /**
     * Drawer switch taps. Each switch's busy flag drops further taps until its server call
     * returns.
     */
    public void btnMenuPush(View v) {
        switch (v.getId()) {
            case R.id.menu_btn_video:
                if (blVideoState) {
                    blVideoState = false;

                    setUserVideoState();
                }
                break;
            case R.id.menu_btn_video_tollfree:
                if (blVideoTollFreeState) {
                    blVideoTollFreeState = false;

                    setUserVideoTollFreeState();
                }
                break;
        }
    }

    /**
     * Reads the view id and discards it, so a click routed here has no effect.
     */
    public void NoClik(View v) {
        v.getId();
    }

    /**
     * Flips the video switch based on videoBtnCheck. It sets getMe().VideoState (0 off, 1 on) and
     * the endpoint state (no calls or ready), saves, notifies the settings listener, then sends
     * the value to the server. Both callbacks set blVideoState back to true, and success also
     * closes the drawer.
     */
    private void setUserVideoState() {
        int intOnOff;

        if (videoBtnCheck) {
            btnVideo.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
            intOnOff = 0;

            m_app.getMe().VideoState = 0;

            m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_NoCall);
        } else {
            btnVideo.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
            intOnOff = 1;

            m_app.getMe().VideoState = 1;

            m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
        }
        m_app.getMe().save(this);

        // Lets the screen registered through setSettingsListener refresh its own video setting.
        if (m_SettingsListener != null) {
            m_SettingsListener.onSettingsVideo();
        }

        m_app.getWeb().setUserVideoState(this, m_app.getMe().UserId, intOnOff, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                blVideoState = true;

                drawerLayout.closeDrawer(menuDrawerView);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                blVideoState = true;

                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(MainActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Flips VideoTollFreeState between 1 and 0; any value other than 1 becomes 1. It saves and
     * sends the new value to the server. Both callbacks free blVideoTollFreeState, and success
     * closes the drawer.
     */
    private void setUserVideoTollFreeState() {
        int intOnOff;

        if (m_app.getMe().VideoTollFreeState == 1) {
            btnVideoTollFree.setImageResource(R.drawable.menu_btn_off);
            m_app.getMe().VideoTollFreeState = 0;
            intOnOff = 0;
        } else {
            btnVideoTollFree.setImageResource(R.drawable.menu_btn_on);
            m_app.getMe().VideoTollFreeState = 1;
            intOnOff = 1;
        }
        m_app.getMe().save(this);

        m_app.getWeb().setUserTollFree(this, m_app.getMe().UserId, intOnOff, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                blVideoTollFreeState = true;

                drawerLayout.closeDrawer(menuDrawerView);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                blVideoTollFreeState = true;

                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(MainActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only one listener is kept. A new call replaces the old one, and null turns notification off.
     */
    public void setSettingsListener(SettingsListener p_SettingsListener) {
        m_SettingsListener = p_SettingsListener;
    }

    /**
     * Syncs both drawer switches with getMe(). VideoState 0 is off and any other value is on,
     * while VideoTollFreeState 1 is on and any other value is off.
     */
    public void setVideoCall() {
        if (m_app.getMe().VideoState == 0) {
            btnVideo.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
        } else {
            btnVideo.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
        }

        if (m_app.getMe().VideoTollFreeState == 1) {
            btnVideoTollFree.setImageResource(R.drawable.menu_btn_on);
        } else {
            btnVideoTollFree.setImageResource(R.drawable.menu_btn_off);
        }
    }

    /**
     * One click handler for drawer and tab views, dispatched by view id. The three shared lists
     * are emptied before any branch runs, and the drawer is closed after every branch. Tab
     * branches also set their own icon and label to the on state and the others to off.
     */
    public void btnMenuChange(View v) {
        m_arrMatchingInfo.clear();
        m_ArrayUserInfo.clear();
        m_arrCommunityInfo.clear();

        switch (v.getId()) {
            case R.id.menu_img_user_mask:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragProfileEdit();
                break;
            case R.id.main_btn_btm_gift_li: {
                Intent intent = new Intent(this, ShopEventActivity.class);
                // Opens the event shop in a new task and resets the content to the main list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                FragMain(false);
                break;
            }
            case R.id.menu_btn_search:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                // FragMain(true) reads m_etSearch into the new MainFragment, so the field must be
                // cleared only after this call.
                FragMain(true);
                hideKeypad();
                m_etSearch.setText("");
                break;
            case R.id.main_btn_btm_send:
                // The message tab resets the community selection and position and opens the
                // message list as [FRAG_MAIN, FRAG_MESSAGE].
                m_Select = 0;
                m_arrCommunityInfo.clear();
                m_ArrayCommunityPosition = 0;
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragMsg();
                m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat);
                m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk);

                m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum);
                m_main_img_details.setImageResource(R.drawable.top_menu_icon_more);
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon_on);
                m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank);
                m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo);

                m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                break;
            case R.id.main_btn_btm_videochat:
                hideKeypad();
                // FragMain already resets the history and highlights the video tab, so the
                // settings below repeat that state.
                FragMain(false);
                m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat_on);
                m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk);

                m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum);
                m_main_img_details.setImageResource(R.drawable.top_menu_icon_more);
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
                m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank);
                m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo);

                m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_on));
                m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                break;
            // The chat tab clears the positions and user list and opens chat as [FRAG_MAIN,
            // FRAG_CHAT].
            case R.id.main_btn_btm_chat:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                m_ArrayCommunityPosition = 0;
                m_ArrayMatchingPosition = 0;
                m_ArrayUserInfo.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragChat(false);
                m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat);
                m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk_on);

                m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum);
                m_main_img_details.setImageResource(R.drawable.top_menu_icon_more);
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
                m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank);
                m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo);

                m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_on));
                m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                break;
            case R.id.main_btn_btm_rank:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                m_ArrayCommunityPosition = 0;
                m_ArrayMatchingPosition = 0;
                m_ArrayUserInfo.clear();
                // The rank and photo tabs clear the stack and insert their id at index 0; FragRank
                // and FragPhoto then append their own id on top.
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_RANK);
                // FragRank appends another 1016, giving [1016, 1016]. The first Back leaves one
                // 1016 on top, which onBackPressed turns into the main list.
                FragRank(false);
                m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat);
                m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk);

                m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum);
                m_main_img_details.setImageResource(R.drawable.top_menu_icon_more);
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
                m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank_on);
                m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo);
                m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_on));
                m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                break;
            // The photo tab follows the rank tab's pattern: the history becomes [1017, 1017], and
            // Back returns to the main list.
            case R.id.main_btn_btm_phto:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                m_ArrayCommunityPosition = 0;
                m_ArrayMatchingPosition = 0;
                m_ArrayUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_PHOTO);
                FragPhoto(false);
                m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat);
                m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk);

                m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum);
                m_main_img_details.setImageResource(R.drawable.top_menu_icon_more);
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
                m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank);
                m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo_on);
                m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_on));
                m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                break;
            // The community tab resets m_Select and the community position, then FragCommunity
            // builds [FRAG_MAIN, FRAG_COMMUNITY].
            case R.id.main_btn_btm_cum:
                m_Select = 0;
                m_arrCommunityInfo.clear();
                m_ArrayCommunityPosition = 0;
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragCommunity();
                m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat);
                m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk);

                m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum_on);
                m_main_img_details.setImageResource(R.drawable.top_menu_icon_more);
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
                m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank);
                m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo);

                m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_on));
                m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                break;

            // FRAG_MORE at index 0 plus FragMore's own push gives [1015, 1015].
            case R.id.main_btn_btm_details:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                m_ArrayCommunityPosition = 0;
                m_ArrayMatchingPosition = 0;
                m_ArrayUserInfo.clear();
                arrStackFrag.add(0, FRAG_MORE);
                FragMore(false);
                m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat);
                m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk);

                m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum);
                m_main_img_details.setImageResource(R.drawable.top_menu_icon_more_on);
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
                m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank);
                m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo);

                m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_on));
                break;
            // Check-in needs Confirm 1. Otherwise a Yes/No dialog with code 1 offers profile
            // editing through onDialogYes. The busy flag shared with the video switch blocks a
            // second check-in until func_CheckIn's callback, and the main list is shown either
            // way.
            case R.id.menu_btn_checkin:
                if (m_app.getMe().Confirm == 1) {
                    if (blVideoState) {
                        blVideoState = false;

                        func_CheckIn();
                    }
                } else {
                    m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.setting_checkin_title), getString(R.string.setting_checkin_text), 1);
                }

                FragMain(false);
                break;
            // The own profile with history [FRAG_MAIN, FRAG_PROFILE]. The true argument makes
            // FragProfile push its id.
            case R.id.menu_btn_profile:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);

                FragProfile(m_app.getMe(), true);
                break;
            case R.id.menu_btn_history:
                hideKeypad();

                // The history and QnA pages open in WebViewActivity at URLs built from
                // ApplicationSetting.URL and the user id. The content behind them resets to the
                // main list.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("URL", ApplicationSetting.URL + "/usehistory/heartlist/" + m_app.getMe().UserId);

                startActivity(intent);
                FragMain(false);
                break;
            // The drawer community entry sets the same highlight as the community tab but sets it
            // before calling FragCommunity.
            case R.id.menu_btn_community:
                m_Select = 0;
                m_arrCommunityInfo.clear();
                m_ArrayCommunityPosition = 0;
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);

                m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat);
                m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk);

                m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum_on);
                m_main_img_details.setImageResource(R.drawable.top_menu_icon_more);
                main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
                m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank);
                m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo);

                m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_on));
                m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
                m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));

                FragCommunity();
                break;
            case R.id.menu_btn_friend:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragFreind();
                break;
            case R.id.menu_btn_block:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragBlockList();
                break;
            case R.id.menu_btn_buy:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragShop();
                break;
            // The refund entry opens PaypalFragment on tab 0.
            case R.id.menu_btn_refund:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragRefund(0);
                break;
            case R.id.menu_btn_qna:
                hideKeypad();

                Intent intents = new Intent(this, WebViewActivity.class);
                intents.putExtra("URL", ApplicationSetting.URL + "/qna/get_qna_list/" + m_app.getMe().UserId + "/qna_ui/l/0");
                startActivity(intents);
                FragMain(false);
                break;
            case R.id.menu_btn_share:
                hideKeypad();

                // The share entry opens SmsActivity over the main list.
                Intent i = new Intent(this, SmsActivity.class);
                startActivity(i);
                FragMain(false);
                break;
            case R.id.menu_btn_setting:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragSettings();
                break;
            default:
                break;
        }
        drawerLayout.closeDrawer(menuDrawerView);

    }

    /**
     * Photo tab content. It removes the shop, message, settings and more ids by value, first copy
     * only, then pushes FRAG_PHOTO. p_search is not read.
     */
    public void FragPhoto(boolean p_search) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        w_ft.remove(fragment);

        // new Integer selects List.remove(Object). A plain int would call remove(int) and delete
        // by index, and remove(1006) on a short list throws IndexOutOfBoundsException.
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.remove(new Integer(FRAG_MORE));
        arrStackFrag.add(FRAG_PHOTO);

        fragment = PhotoFragment.newInstance();
        mainTitle.setText(String.format(getString(R.string.menu_photo)));

        w_ft.add(R.id.main_content, fragment);

        // commitAllowingStateLoss lets the switch run after the activity state has been saved, for
        // example from a server callback. If the activity is then recreated, this change may be
        // lost.
        w_ft.commitAllowingStateLoss();
    }

    /**
     * More tab content. It removes the shop, message and settings ids but not FRAG_MORE, so a
     * repeated call stacks another FRAG_MORE.
     */
    public void FragMore(boolean p_search) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.add(FRAG_MORE);

        fragment = MoreFragment.newInstance();
        mainTitle.setText(String.format(getString(R.string.menu_more)));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Rank tab content, following the FragPhoto pattern but pushing FRAG_RANK. p_search is not
     * read.
     */
    public void FragRank(boolean p_search) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.remove(new Integer(FRAG_MORE));
        arrStackFrag.add(FRAG_RANK);

        fragment = RankFragment.newInstance("");
        mainTitle.setText(String.format(getString(R.string.menu_rank)));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Adds a fragment without removing anything and without touching the history or the fragment
     * field. onCreate uses it for the first content, and getPostNo uses it after a failed load.
     * The title is a literal string, not a resource.
     */
    public void fregmentStart(Fragment p_fragment) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText("영상채팅");

        w_ft.add(R.id.main_content, p_fragment);
        w_ft.commitAllowingStateLoss();

    }

    /**
     * The main list. It resets the history to [FRAG_MAIN] and empties all four data lists, so Back
     * from here opens the end dialog. p_search true passes the current search text to
     * MainFragment, and the tab highlight is set to video.
     */
    public void FragMain(boolean p_search) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackMatchingInfo.clear();
        arrStackCommunityInfo.clear();
        arrStackWritingInfo.clear();
        arrStackUserInfo.clear();
        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);

        if (p_search) {
            fragment = MainFragment.newInstance(m_etSearch.getText().toString());
            mainTitle.setText(getString(R.string.menu_search));

        } else {
            fragment = MainFragment.newInstance("");
            mainTitle.setText(String.format("영상채팅"));

        }
        drawerLayout.closeDrawer(menuDrawerView);

        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();

        m_to_menu_btn_video.setImageResource(R.drawable.top_menu_icon_videochat_on);
        m_to_menu_btn_talk.setImageResource(R.drawable.top_menu_icon_talk);

        m_to_menu_btn_rank.setImageResource(R.drawable.top_menu_icon_rank);
        m_to_menu_btn_cum.setImageResource(R.drawable.top_menu_icon_cum);
        m_main_img_details.setImageResource(R.drawable.top_menu_icon_more);
        main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
        m_to_menu_btn_phto.setImageResource(R.drawable.top_menu_icon_photo);

        m_to_menu_txt_video.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_on));
        m_to_menu_txt_talk.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
        m_to_menu_txt_cum.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
        m_to_menu_txt_phto.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
        m_to_menu_txt_rank.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
        m_to_menu_txt_more.setTextColor(getApplicationContext().getResources().getColor(R.color.main_btn_txt_off));
    }

    /**
     * Chat content. p_search true passes the search text. FRAG_CHAT is appended without removing
     * an earlier copy.
     */
    public void FragChat(boolean p_search) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.add(FRAG_CHAT);

        if (p_search) {
            fragment = ChatFragment.newInstance(m_etSearch.getText().toString());
            mainTitle.setText(getString(R.string.menu_chat));
        } else {
            fragment = ChatFragment.newInstance("");
            mainTitle.setText(String.format(getString(R.string.menu_chat)));
        }

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();

    }

    /**
     * Profile edit in mode m_profile_action. It removes any edit, friend, block, message, shop and
     * settings ids so none stays beneath it, then pushes FRAG_PROFILE_EDIT.
     */
    public void FragProfileEdit() {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_FRIEND));
        arrStackFrag.remove(new Integer(FRAG_BLOCK));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.add(FRAG_PROFILE_EDIT);
        fragment = ProfileEditFragment.newInstance(m_profile_action);

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_profile_edit));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Shows a profile. p_BackCheck true is a forward move that pushes FRAG_PROFILE. False is the
     * Back path, where FRAG_PROFILE is already on top and the old top user is replaced. Either way
     * p_userInfo ends as the top of arrStackUserInfo, so the next Back finds it.
     */
    public void FragProfile(UserInfo p_userInfo, boolean p_BackCheck) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));

        if (p_BackCheck) {
            arrStackFrag.add(FRAG_PROFILE);
        } else {
            // Leaving a post screen also drops that post from the writing list.
            if (m_IntLastFrag == FRAG_PROFILE_READ && !arrStackWritingInfo.isEmpty()) {
                arrStackWritingInfo.remove(arrStackWritingInfo.size() - 1);
            }

            // On the back path arrStackUserInfo can be empty when onBackPressed falls back to
            // getMe(), so the old top is popped only if present.
            if (!arrStackUserInfo.isEmpty())
                arrStackUserInfo.remove(arrStackUserInfo.size() - 1);
        }

        arrStackUserInfo.add(p_userInfo);

        fragment = ProfileFragment.newInstance(p_userInfo);
        // Exceptions while attaching are swallowed. The history changes above have already been
        // made by then.
        try {
            drawerLayout.closeDrawer(menuDrawerView);
            mainTitle.setText(getString(R.string.menu_profile));

            w_ft.add(R.id.main_content, fragment);

            w_ft.commitAllowingStateLoss();
        } catch (Exception ex) {


        }
    }

    /**
     * Friends list with history [FRAG_MAIN, FRAG_FRIEND]. The data lists are left as they are.
     */
    public void FragFreind() {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);
        arrStackFrag.add(FRAG_FRIEND);

        fragment = FriendFragment.newInstance();

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_friends));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Block list with history [FRAG_MAIN, FRAG_BLOCK].
     */
    public void FragBlockList() {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);
        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);
        arrStackFrag.add(FRAG_BLOCK);

        fragment = BlockListFragment.newInstance();

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_block));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Shop. It removes any earlier shop, message or settings id, so Back passes over them, then
     * pushes FRAG_SHOP.
     */
    public void FragShop() {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.add(FRAG_SHOP);

        fragment = ShopFragment.newInstance();

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_shop));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Refund screen: PaypalFragment opened on tab p_TabIndex, with history [FRAG_MAIN,
     * FRAG_REFUND].
     */
    public void FragRefund(int p_TabIndex) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);
        arrStackFrag.add(FRAG_REFUND);

        fragment = PaypalFragment.newInstance(p_TabIndex);

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_refund));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Settings with history [FRAG_MAIN, FRAG_SETTING].
     */
    public void FragSettings() {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);
        arrStackFrag.add(FRAG_SETTING);

        fragment = SettingsFragment.newInstance();

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_settings));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Shows a post. Forward (p_BackCheck true) pushes FRAG_PROFILE_READ. On the Back path the
     * writing list must hold at least one entry, which is popped and replaced by p_WritingInfo.
     * When the screen left was a profile its user is popped too, and the user list must then be
     * non-empty, or remove(-1) throws.
     */
    public void FragProfilePostRead(WritingInfo p_WritingInfo, boolean p_BackCheck) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));

        if (p_BackCheck) {
            arrStackFrag.add(FRAG_PROFILE_READ);
        } else {
            if (m_IntLastFrag == FRAG_PROFILE)
                arrStackUserInfo.remove(arrStackUserInfo.size() - 1);

            arrStackWritingInfo.remove(arrStackWritingInfo.size() - 1);
        }

        arrStackWritingInfo.add(p_WritingInfo);

        fragment = ProfileReadFragment.newInstance(p_WritingInfo);

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_posting));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Community list. It removes earlier copies of its own id and of the edit, message, shop and
     * settings ids, then pushes FRAG_COMMUNITY.
     */
    public void FragCommunity() {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_COMMUNITY));
        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.add(FRAG_COMMUNITY);

        fragment = CommunityFragment.newInstance();

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_community));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Message-user list, opened by the message tab and by onResume for new messages. It uses the
     * same removal set as FragCommunity, then pushes FRAG_MESSAGE.
     */
    public void FragMsg() {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_COMMUNITY));
        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.add(FRAG_MESSAGE);

        fragment = MsgUserListFragment.newInstance();

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_msg));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Shows a community post under the FragProfilePostRead rules. Forward pushes
     * FRAG_COMMUNITY_VIEW. Back pops the community list, which must not be empty. When the screen
     * left was a profile or the community list it also pops the user list, which must then not be
     * empty.
     */
    public void FragCommunityView(CommunityInfo p_CommunityInfo, boolean p_BackCheck) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));

        if (p_BackCheck) {
            arrStackFrag.add(FRAG_COMMUNITY_VIEW);
        } else {
            // 기존 최근 위치 값 가져오기
            if (m_IntLastFrag == FRAG_PROFILE
                    || m_IntLastFrag == FRAG_COMMUNITY) {
                arrStackUserInfo.remove(arrStackUserInfo.size() - 1);
            }
            // 커뮤니티 읽기 리스트 삭제
            arrStackCommunityInfo.remove(arrStackCommunityInfo.size() - 1);
        }

        // 커뮤니티 읽기 리스트에 데이터 추가
        arrStackCommunityInfo.add(p_CommunityInfo);

        fragment = CommunityViewFragment.newInstance(p_CommunityInfo);

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_posting));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Conversation with p_userId. It moves FRAG_MESSAGE to the top, so the message list and a
     * conversation share one history slot.
     */
    public void FragMessage(int p_userId) {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            w_ft.remove(fragment);

        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.add(FRAG_MESSAGE);

        fragment = MessageFragment.newInstance(p_userId);

        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_msg));

        w_ft.add(R.id.main_content, fragment);

        w_ft.commitAllowingStateLoss();
    }

    /**
     * Cancels the notification posted with id 1.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(1);
    }

    /**
     * Hides the soft keyboard when a view has focus. With no focus it does nothing.
     */
    public void hideKeypad() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View w_focus = getCurrentFocus();
        if (w_focus != null)
            imm.hideSoftInputFromWindow(w_focus.getWindowToken(), 0);
    }

    //新消息提示
    public void mNewMsgHandlerOff() {
        // Stops the message blink and restores the normal icon with the phase reset. It restarts
        // the blink at once if the database reports new messages at the time of the call.
        mNewMsgHandler.removeMessages(0);
        main_btn_btm_send.setImageResource(R.drawable.card_msg_btn_icon);
        m_NewMsgTurn = true;

        if (m_app.getDbManager().getNewMsgCheck())
            mNewMsgHandler.sendEmptyMessage(0);
    }

    /**
     * Stops the gift blink and hides the button. Showing it again needs m_NewGiftTurn set and a
     * new message sent, as onResume does.
     */
    public void mNewGiftHandlerOff() {
        mNewGiftHandler.removeMessages(0);
        main_btn_btm_gift_li.setVisibility(View.GONE);
        m_NewGiftTurn = false;
    }

    /**
     * Fills the check-in text with the coin amount from the reply, for sex 1 only.
     */
    private void func_getCheckInInfo() {
        m_app.getWeb().getCheckInInfo(this, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;

                if (m_app.getMe().Sex == 1) {
                    m_txt_CheckIn.setText(String.format(getString(R.string.setting_checkininfo_f), w_result.Coin));
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_app.getPackageName());
                Toast.makeText(MainActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends today's day of month as an int; on the 7th it sends 7. Success stores the returned
     * hearts and coins and saves them. Both outcomes free blVideoState.
     */
    public void func_CheckIn() {
        m_app.getWeb().setCheckIn(this, m_app.getMe().UserId, Integer.valueOf(getDateChange(System.currentTimeMillis())), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                blVideoState = true;

                Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;

                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().Coin = w_result.Coin;

                m_app.getMe().save(MainActivity.this);

                Toast.makeText(MainActivity.this, getString(R.string.setting_checkin_success), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                blVideoState = true;
                Toast.makeText(MainActivity.this, getString(R.string.setting_checkin_fail), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Pattern "d" gives the unpadded day of month in the default time zone, such as "7" or "23",
     * which Integer.valueOf in func_CheckIn parses.
     */
    public String getDateChange(long p_time) {
        Date w_time = new Date(p_time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        String dateString = null;

        dateString = dateFormat.format(w_time);

        return dateString;
    }

    /**
     * Message-user list callback. It opens that user's conversation.
     */
    @Override
    public void onMsgUser_Click(int p_userId) {
        FragMessage(p_userId);
    }

    @Override
    public void onDialogLeave() {
        finish();
    }

    /**
     * Opens the app's store page through the market: scheme. When no activity handles it,
     * ActivityNotFoundException falls back to the web page, and the activity closes either way.
     */
    @Override
    public void onDialogReview() {
        String appPackageName = getPackageName(); // getPackageName() from Context or Activity
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        finish();
    }

    /**
     * Called by the XMPP endpoint through the listener set in init. It closes this screen.
     */
    @Override
    public void onEndAppMessage() {
        finish();
    }

    /**
     * The codes come from this class's show calls. 1 comes from check-in without Confirm and opens
     * profile edit. 3 comes from the location prompt and opens system location settings. 0 does
     * nothing.
     */
    @Override
    public void onDialogYes(int p_data) {
        switch (p_data) {
            case 0:
                break;
            case 1:
                FragProfileEdit();
                break;
            case 3:

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                break;
        }
    }

    @Override
    public void onDialogNo(int p_data) {
    }

    /**
     * Request 1001 is passed to the current fragment, which must be non-null. RANDOM_VIDEO and
     * FRAG_SHOP results open the shop when the returned SHOP_OPEN extra is 1, and a null intent
     * counts as 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        //샾 링크
        else if (requestCode == RANDOM_VIDEO) {
            int w_ShopOpen = data != null ? data.getIntExtra("SHOP_OPEN", 0) : 0;
            //랜덤화상
            if (w_ShopOpen == 1) {
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, MainActivity.FRAG_MAIN);
                FragShop();
            }
        } else if (requestCode == FRAG_SHOP) {
            int w_ShopOpen = data != null ? data.getIntExtra("SHOP_OPEN", 0) : 0;
            if (w_ShopOpen == 1) {
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragShop();
            }
        }
    }

    /**
     * Stores the refund amount in getMe().Refund, or 0 when there is none or the request fails.
     * For flag code "kr" and sex 1 the refund dialog appears once per day. AD_OneDayRefund holds
     * the day on which onClose(true) last ran. Example: stored 7 on the 7th hides the dialog; on
     * the 8th the key is reset to 0 and the dialog shows.
     */
    public void getRefund() {
        m_app.getWeb().getRefund(this, m_app.getMe().UserId, new Net.OnResponseListener() {

            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;

                if (w_result.videoIndex > 0) {
                    m_app.getMe().Refund = w_result.videoIndex;
                    m_app.getMe().save(MainActivity.this);
                    if (Util.getFlagCode(getApplicationContext()).equals("kr") && m_app.getMe().Sex == 1) {
                        SharedPreferences w_sp = getSharedPreferences("UserInfo", 0);
                        SharedPreferences.Editor w_editor = w_sp.edit();
                        int w_OneDayCheck = w_sp.getInt("AD_OneDayRefund", 0);
                        long time = System.currentTimeMillis();
                        // Pattern "dd" gives a two-digit day such as "07", which parseInt turns
                        // into 7 for the comparison.
                        SimpleDateFormat dayTime = new SimpleDateFormat("dd");
                        String nowTime = dayTime.format(new Date(time));
                        if (w_OneDayCheck != Integer.parseInt(nowTime)) {
                            w_sp = MainActivity.this.getSharedPreferences("UserInfo", 0);
                            w_editor = w_sp.edit();
                            w_editor.putInt("AD_OneDayRefund", 0);
                            w_editor.commit();

                            m_RefundDialogFragment.show(getSupportFragmentManager(), w_result.videoIndex, m_app.getMe().Coin);
                        }
                    }
                } else {
                    m_app.getMe().Refund = 0;
                    m_app.getMe().save(MainActivity.this);
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                m_app.getMe().Refund = 0;
                m_app.getMe().save(MainActivity.this);
            }

        });
    }

    /**
     * Fetches popup entries and opens a PopupActivity for each index its daily key allows. Links
     * containing the event-shop call set EventShop to 1. Links containing the shop call set
     * w_FistPaymentCheck to 1 and start the gift blink for users other than sex 1.
     */
    public void getpopupimg() {
        getSharedPreferences("UserInfo", 0).getInt("EventShop", 0);

        m_app.getWeb().getPopupImg(this, m_app.getMe().UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.Popupimg w_result = (Net.Popupimg) p_result;

                m_arrPopupInfo.addAll(w_result.Lists);

                if (!m_arrPopupInfo.isEmpty() && String.valueOf(m_arrPopupInfo.get(0).imgsrc).length() > 0 && String.valueOf(m_arrPopupInfo.get(0).imgsrc) != null) {
                    // Index i uses the key AD_OneDayCheck+i. A stored 0 shows the popup, and a
                    // non-zero day equal to today hides it. Any other day resets the key to 0 and
                    // shows it. Example: 7 on the 7th hides it, and on the 8th it shows again.
                    // Each popup gets its link, image source and index i.
                    for (int i = 0; i < m_arrPopupInfo.size(); i++) { // Loop 돌려서 배너등록된 거 찾기
                        SharedPreferences w_sp = getSharedPreferences("UserInfo", 0);
                        SharedPreferences.Editor w_editor = w_sp.edit();
                        int w_OneDayCheck = w_sp.getInt("AD_OneDayCheck" + i, 0);
                        long time = System.currentTimeMillis();
                        SimpleDateFormat dayTime = new SimpleDateFormat("dd");
                        String nowTime = dayTime.format(new Date(time));
                        if (w_OneDayCheck == 0) {
                            Intent intent = new Intent(MainActivity.this, PopupActivity.class);
                            intent.putExtra("link", m_arrPopupInfo.get(i).link);
                            intent.putExtra("imgsrc", m_arrPopupInfo.get(i).imgsrc);
                            intent.putExtra("num", i);
                            startActivity(intent);
                        } else {
                            if (w_OneDayCheck != Integer.parseInt(nowTime)) {
                                Intent intent = new Intent(MainActivity.this, PopupActivity.class);
                                intent.putExtra("link", m_arrPopupInfo.get(i).link);
                                intent.putExtra("imgsrc", m_arrPopupInfo.get(i).imgsrc);
                                intent.putExtra("num", i);

                                w_sp = MainActivity.this.getSharedPreferences("UserInfo", 0);
                                w_editor = w_sp.edit();
                                w_editor.putInt("AD_OneDayCheck" + i, 0);
                                w_editor.commit();
                                startActivity(intent);
                            }
                        }

                        // Link texts are matched as substrings. String.valueOf turns a null link
                        // into "null", which matches neither call.
                        if (String.valueOf(m_arrPopupInfo.get(i).link).contains("javascript:window.Android.EventShop();")) {
                            w_editor.putInt("EventShop", 1);
                            w_editor.commit();
                        }
                        if (String.valueOf(m_arrPopupInfo.get(i).link).contains("javascript:window.Android.ShowShop();")) {
                            w_editor.putInt("w_FistPaymentCheck", 1);
                            w_editor.commit();
                            int w_FistPaymentCheck = w_sp.getInt("w_FistPaymentCheck", 0);

                            if (m_app.getMe().Sex == 1) {
                                m_NewGiftTurn = false;
                                main_btn_btm_gift_li.setVisibility(View.GONE);
                                mNewGiftHandlerOff();
                            } else {
                                if (w_FistPaymentCheck == 1) {
                                    m_NewGiftTurn = true;
                                    main_btn_btm_gift_li.setVisibility(View.VISIBLE);
                                    mNewGiftHandler.sendEmptyMessageDelayed(0, 500);
                                } else {
                                    m_NewGiftTurn = false;
                                    main_btn_btm_gift_li.setVisibility(View.GONE);
                                    mNewGiftHandlerOff();
                                }
                            }
                        }
                    }
                } else {
                    // With no popup entries, the current time in whole seconds is stored under the
                    // plain AD_OneDayCheck key, cast to int for putInt.
                    SharedPreferences w_sp = MainActivity.this.getSharedPreferences("UserInfo", 0);
                    SharedPreferences.Editor w_editor = w_sp.edit();
                    int nowTime = (int) (System.currentTimeMillis() / 1000);
                    w_editor.putInt("AD_OneDayCheck", nowTime);
                    w_editor.commit();
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {

            }
        });
    }

    /**
     * Edit-profile confirmation. It sets the default face by sex, then forces the video switch on:
     * videoBtnCheck false sends setUserVideoState down its on branch, so VideoState becomes 1. The
     * toll-free state is flipped. The new-user call is then scheduled 5 to 20 seconds later under
     * the same conditions as in init.
     */
    @Override
    public void onDialogOk() {
        if (m_app.getMe().Sex == 1) {
            imgUserImage.setImageUrl(ApplicationSetting.URL + "/images/img/user_face_f.png", m_volleyImageLoader);
        } else {
            imgUserImage.setImageUrl(ApplicationSetting.URL + "/images/img/user_face_m.png", m_volleyImageLoader);
        }

        Toast.makeText(getApplicationContext(), getString(R.string.profile_edit_chage_ok), Toast.LENGTH_LONG).show();

        videoBtnCheck = false;
        setUserVideoState();
        setUserVideoTollFreeState();
        //new user 자동화상채팅
        if (m_app.getMe().SignupType.equals("0") && m_app.getMe().NewUser) {
            int ran_num = (int) (Math.random() * 15001) + 5000;
            Log.d("tag random", ran_num + "");
            Log.d("tag random", m_app.getMe().NewUser + "");
            newuserHandler.sendEmptyMessageDelayed(0, ran_num);
        }

    }

    /**
     * The edit-profile dialog's negative answer closes the activity.
     */
    @Override
    public void onDialogNo() {
        finish();
    }

    /**
     * The receiver zeroes the stored location when both GPS and network are off. When one comes on
     * and no location is known, it starts a lookup. At start, both off shows the Yes/No prompt
     * with code 3 and zeroes the location; otherwise a lookup starts.
     */
    private void initLocationListener() {
        m_brLocationProvidersChanged = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    LocationManager myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean w_bGpsEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean w_bNetworkEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (!w_bGpsEnabled && !w_bNetworkEnabled)
                        setMyLocation(null);
                    else if (!m_app.getMe().isLocationKnown())
                        tryGetLocation();
                }
            }
        };
        registerReceiver(m_brLocationProvidersChanged, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        LocationManager myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean w_bGpsEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean w_bNetworkEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!w_bGpsEnabled && !w_bNetworkEnabled) {
            m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.gps_title), getString(R.string.gps_txt), 3);
            setMyLocation(null);
        } else {
            tryGetLocation();
        }
    }

    /**
     * Prefers the network provider's last known fix, then the GPS one. With neither cached, it
     * asks each enabled provider for one update delivered to m_myLocationListener. The null looper
     * means the calling thread's looper. Lacking both fine and coarse permission returns before
     * any lookup.
     */
    private void tryGetLocation() {
        LocationManager myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean w_bGpsEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean w_bNetworkEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (w_bNetworkEnabled) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location locationNet = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (locationNet != null) {
                setMyLocation(locationNet);
                return;
            }
        }
        if (w_bGpsEnabled) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location locationGps = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (locationGps != null) {
                setMyLocation(locationGps);
                return;
            }
        }
        if (w_bNetworkEnabled)
            myLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, m_myLocationListener, null);
        if (w_bGpsEnabled)
            myLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, m_myLocationListener, null);
    }

    /**
     * Only onLocationChanged acts. If both providers answer, the later fix overwrites the earlier.
     */
    LocationListener m_myLocationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            setMyLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Stores the fix on getMe() as decimal strings, with null meaning 0 and 0, and saves it. It is
     * sent to the server only when getMe().isValid(). The server receives floats, so a double like
     * 37.566535 keeps about seven significant digits, and the null listener ignores the reply.
     */
    private void setMyLocation(Location p_location) {
        double w_fLatitude = 0, w_fLongitude = 0;

        if (p_location != null) {
            w_fLatitude = p_location.getLatitude();
            w_fLongitude = p_location.getLongitude();
        }

        m_app.getMe().Latitude = "" + w_fLatitude;
        m_app.getMe().Longitude = "" + w_fLongitude;

        m_app.getMe().save(this);

        if (m_app.getMe().isValid()) {
            m_app.getWeb().func_setUserLocation(this, m_app.getMe().UserId, (float) w_fLatitude, (float) w_fLongitude, null);
        }
    }

    /**
     * Refund dialog close. A true check stores today's day of month in AD_OneDayRefund, so
     * getRefund skips the dialog for the rest of that day.
     */
    @Override
    public void onClose(boolean check) {
        if (check == true) {
            SharedPreferences w_sp = getSharedPreferences("UserInfo", 0);
            SharedPreferences.Editor w_editor = w_sp.edit();
            long time = System.currentTimeMillis();
            SimpleDateFormat dayTime = new SimpleDateFormat("dd");
            w_editor.putInt("AD_OneDayRefund", Integer.parseInt(dayTime.format(new Date(time))));
            w_editor.commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
