/*
 * Shows a ranked list of users, filtered by a sex spinner and a weekly/monthly spinner, in a
 * pull-to-refresh list whose rows live in the host MainActivity's shared m_ArrayUserInfo list.
 * arrListMake loads pages from the web client at an offset equal to the rows already held, and
 * every reply posts to lodingHandler, which redraws the adapter and stops the refresh spinner. Row
 * and profile-dialog callbacks lead to a profile, a video call, a text message or a friend change.
 * Messages and friend adds are free for VIP users or users with a stored heart-time record;
 * otherwise a yes/no dialog either confirms a heart deduction or leads to the shop. m_UserInfo and
 * m_SendMsg carry the target user and the pending text across dialogs and async callbacks, and
 * onAttach must run before onCreateView, since init reads the host activity.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.LVRankAdapter;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.ImageViewActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoAiConnectActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.VideoTollFreeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives callbacks from the list adapter and from three dialog fragments, each of which is built
 * in init with this fragment as its listener.
 */
public class RankFragment extends Fragment implements LVRankAdapter.OnLVMainListener,
        ProfileDialogFragment.OnDialogProfileListener,
        YorNDialogFragment.OnDialogYorNInputListener,
        MsgInputDialogFragment.OnDialogMsgInputListener {
    /**
     * Set in onAttach. It owns the row list and the saved scroll position, both of which outlive
     * this fragment's view.
     */
    private MainActivity m_chartActivity = null;
    /**
     * The application object, set in onCreate. It supplies the web client, the local database
     * manager, the XMPP endpoint and the signed-in user through getMe().
     */
    private ApplicationSetting m_app;

    private static String TAG = "ChatFragment";

    private PullToRefreshListView mPullRefreshListView;
    private LVRankAdapter lvMainAdapter;
    private ListView m_ListView;
    /**
     * Static, so every instance shares one field, and each init overwrites it with the spinner of
     * the newest view.
     */
    public static Spinner spnDay;
    private Spinner spnSex;
    /**
     * Passed unchanged to getRankList on every load.
     */
    public int m_show=1;
    /**
     * Set true in spnSetting. Both spinner listeners reload the list only while it is true.
     */
    private boolean startFirst = true;
    /**
     * Row index to scroll to after the next load finishes. onListLV_Add sets it to the old row
     * count, and pull-down and lodingHandler reset it to 0.
     */
    private int m_NewPosition = 0;

    /**
     * Static, so the value given to the latest newInstance call applies to every instance. A
     * failed load clears it.
     */
    private static String m_Search = "";
    /**
     * SENDMSG_MSG_TEXT and SENDMSG_MSG_FRIEND travel as the yes/no dialog's data. Data 0 is used
     * for the shop instead.
     */
    private final static int SENDMSG_MSG_TEXT = -1;
    private final static int SENDMSG_MSG_FRIEND = 1;

    private ProfileDialogFragment m_ProfileDialogFragment;
    private YorNDialogFragment m_YorNDialogFragment;
    private MsgInputDialogFragment m_MsgInputDialogFragment;
    /**
     * Target user kept between a click, its dialog and the async reply that acts on it. addFriend
     * sets it to null once its request ends.
     */
    private UserInfo m_UserInfo;
    /**
     * Heart cost of one paid message, refreshed on each resume. It stays 0 until the first
     * successful fetch.
     */
    private int m_MsgHeart;
    /**
     * Text held from onMsg_Send until sendMsg runs, either at once or after the heart deduction
     * succeeds. sendMsg empties it.
     */
    private String m_SendMsg = "";

    /***
     * Create Fragment
     *
     * @param p_Search: search string
     */
    public static RankFragment newInstance(String p_Search) {
        RankFragment f = new RankFragment();
        // The search string goes into the static field, not into fragment arguments, so it is not
        // tied to this new instance.
        m_Search = p_Search;
       return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the application object to be an ApplicationSetting.
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_rank, container, false);
        // init must run before arrListMake, because the load reads the spinners and the adapter
        // that init creates.
        init(w_view);
        arrListMake(true);
        return w_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the message cost each time the fragment returns, so the dialogs quote a
        // current price.
        checkMsgHeart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the first visible row in the activity, so a later view can try to restore it in
        // init.
        m_chartActivity.m_ArrayUserInfoPosition = m_ListView.getFirstVisiblePosition();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws.
        m_chartActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /***
     * Initialize fragment layout
     *
     * @param p_view :view
     */
    private void init(View p_view) {
        // Clears the shared rows, so each new view starts empty and reloads.
        m_chartActivity.m_ArrayUserInfo.clear();
        mPullRefreshListView = (PullToRefreshListView) p_view.findViewById(R.id.lv_main);
        mPullRefreshListView.setVisibility(View.VISIBLE);

        // The adapter is given the activity's list. The fragment changes that list and then calls
        // notifyDataSetChanged in lodingHandler.
        lvMainAdapter = new LVRankAdapter(m_chartActivity, m_chartActivity.m_ArrayUserInfo, this);
        m_ListView = mPullRefreshListView.getRefreshableView();
        mPullRefreshListView.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Pull-down drops the scroll target and all rows, then reloads from offset
                        // 0 with the dialog flag false.
                        m_NewPosition = 0;
                        m_chartActivity.m_ArrayUserInfo.clear();
                        arrListMake(false);
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Change of data at the end of the list
                    }
                });
        // Both spinners must be found before spnSetting, which gives them adapters and listeners.
        spnSex =  (Spinner) p_view.findViewById(R.id.spinner_sex);
        spnDay =  (Spinner) p_view.findViewById(R.id.spinner_day);
        spnSetting();
        // Built in code rather than inflated, this label is shown by the pull-to-refresh view
        // whenever the adapter has no rows.
        TextView tv = new TextView(m_chartActivity);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.list_err_no_member));
        mPullRefreshListView.setEmptyView(tv);

        m_ListView.setAdapter(lvMainAdapter);

        // The list was cleared above, so its size is 0 here and any saved position above 0 is
        // reset. For example, a saved 5 gives 5 > 0, so selection goes to row 0.
        if (m_chartActivity.m_ArrayUserInfoPosition > m_chartActivity.m_ArrayUserInfo.size()) {
            m_chartActivity.m_ArrayUserInfoPosition = 0;
        }
        m_ListView.setSelection(m_chartActivity.m_ArrayUserInfoPosition);

        // Each dialog is made once per view. With setCancelable(false), back presses and outside
        // touches do not dismiss it.
        m_ProfileDialogFragment = ProfileDialogFragment.newInstance(this);
        m_ProfileDialogFragment.setCancelable(false);

        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);

        m_MsgInputDialogFragment = MsgInputDialogFragment.newInstance(this);
        m_MsgInputDialogFragment.setCancelable(false);
    }
    /**
     * The selected positions of these spinners are sent to the server as the sex and period
     * filters, so the order of the added strings matters.
     */
    public void spnSetting(){

            startFirst = true;
            ArrayList<String> arrSex = new ArrayList<String>();
            arrSex.add(getString(R.string.main_spn_sex_male));
            arrSex.add(getString(R.string.main_spn_sex_female));
            ArrayAdapter<String> arrAdpSex = new ArrayAdapter<String>(m_chartActivity, R.layout.spinner_mainfrg_item, arrSex);
            arrAdpSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSex.setAdapter(arrAdpSex);
            // The default filter is the opposite of the user's own Sex value. Sex 0 selects
            // position 1; any other value selects position 0.
            if (m_app.getMe().Sex == 0)spnSex.setSelection(1);
            else spnSex.setSelection(0);

            ArrayList<String> arrDay = new ArrayList<String>();
            arrDay.add(getString(R.string.main_spn_weekly));
            arrDay.add(getString(R.string.main_spn_monthly));
            ArrayAdapter<String> arrAdpDay = new ArrayAdapter<String>(m_chartActivity, R.layout.spinner_mainfrg_item, arrDay);
            arrAdpDay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnDay.setAdapter(arrAdpDay);
            spnDay.setSelection(0);

            spnSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A new sex filter drops all rows, moves the list's top edge to 0 and loads
                    // the first page with the dialog flag true.
                    if(startFirst) {
                        m_chartActivity.m_ArrayUserInfo.clear();
                        mPullRefreshListView.setTop(0);
                        arrListMake(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spnDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A new period filter resets the list the same way as the sex spinner does.
                    if(startFirst) {
                        m_chartActivity.m_ArrayUserInfo.clear();
                        mPullRefreshListView.setTop(0);
                        arrListMake(true);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
    }
    /***
     * Fetch the heart cost of sending a message
     */
    private void checkMsgHeart() {
        // On success only m_MsgHeart is updated. A failure just shows a toast, and the old cost
        // stays in place.
        m_app.getWeb().getMsgHeart(getActivity(), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;
                m_MsgHeart = w_result.UserHeart;
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // The error text is looked up as a string resource name. getIdentifier returns 0
                // when there is no such resource, and then the raw text is shown.
                int w_ErrCode = getResources().getIdentifier(p_strErrorMsg, "string",
                        m_chartActivity.getPackageName());
                Toast.makeText(getActivity(), w_ErrCode != 0 ? getString(w_ErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /***
     * Spend hearts for messaging, then run the pending action
     *
     * @param p_Index: SENDMSG_MSG_TEXT or SENDMSG_MSG_FRIEND
     */
    private void SendMsgHeart(final int p_Index) {
        // Asks the server to charge the current user. The returned balance is stored in the user
        // object and saved before the pending action runs.
        m_app.getWeb().setMsgHeartTime(getActivity(), m_app.getMe().UserId, 2,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;
                        m_app.getMe().Heart = w_result.UserHeart;
                        m_app.getMe().save(getActivity());
                        // Resumes the action the dialog was opened for, with p_isHeart true so the
                        // chat entry is stored with a heart time. Other index values charge the
                        // user but start nothing.
                        switch (p_Index) {
                            case SENDMSG_MSG_TEXT:
                                sendMsg(true);
                                break;
                            case SENDMSG_MSG_FRIEND:
                                addFriend(true);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        int w_ErrCode = getResources().getIdentifier(p_strErrorMsg, "string",
                                m_chartActivity.getPackageName());
                        Toast.makeText(getActivity(), w_ErrCode != 0 ? getString(w_ErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /***
     * Friend Add
     *
     * @param p_isHeart: Whether the Heart
     */
    private void addFriend(final boolean p_isHeart) {
        // Reads m_UserInfo both here and inside the reply, so the target must still be set when
        // the server answers.
        m_app.getWeb().addFriend(getActivity(),
                m_app.getMe().UserId,
                m_UserInfo.UserId,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.IsCheckFriend w_result = (Net.IsCheckFriend) p_result;
                        // The server's isFriend flag is stored locally before the friend-add
                        // control message goes out over XMPP.
                        m_app.getDbManager().addFriendUser(
                                m_UserInfo.UserId,
                                w_result.isFriend);
                        long w_Time = System.currentTimeMillis();
                        m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#add#", w_Time);
                        // Resets the pending friend-add message count only when the database
                        // reports one above 0.
                        if (m_app.getDbManager().getFriendAddMsg(m_UserInfo.UserId) > 0) {
                            m_app.getDbManager().setFriendAddMsg(m_UserInfo.UserId);
                        }
                        // Logs a localized notice as a message of this user's conversation, with
                        // the same timestamp as the XMPP message.
                        String w_SendMsg = getString(R.string.msguser_friend);
                        m_app.getDbManager().addMessage(m_UserInfo.UserId, w_SendMsg,
                                w_Time, 1, 0, 0);

                        // On the paid path the chat entry is written with a heart time, passing
                        // the timestamp twice. Otherwise a plain chat entry is written.
                        if (p_isHeart) {
                            m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId,
                                    m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex,
                                    w_Time, w_SendMsg, false, m_UserInfo.VipLevel, w_Time);
                        } else {
                            m_app.getDbManager().addMsgUser(m_UserInfo.UserId,
                                    m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex,
                                    w_Time,
                                    w_SendMsg, false, m_UserInfo.VipLevel);
                        }

                        Toast.makeText(getActivity(), getString(R.string.friend_add),
                                Toast.LENGTH_LONG).show();
                        // Clearing the target on success and on failure keeps a later reply from
                        // acting on a stale user.
                        m_UserInfo = null;
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        int w_ErrCode = getResources().getIdentifier(p_strErrorMsg, "string",
                                m_chartActivity.getPackageName());
                        Toast.makeText(getActivity(), w_ErrCode != 0 ? getString(w_ErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                        m_UserInfo = null;
                    }
                });
    }

    /***
     * Load the rank list
     *
     */
    public void arrListMake(boolean p_NetworDialog) {
        // The offset is the number of rows already held: 0 asks for the first page, and e.g. 20
        // asks for rows after the 20 shown. When starting from 0, the adapter's no field is also
        // reset to 29.
        final int w_nOffset = m_chartActivity.m_ArrayUserInfo.size();
        if (w_nOffset == 0) lvMainAdapter.no = 29;
        // The server gets the user id, both spinner positions, the offset as a string, the dialog
        // flag, the search string and m_show.
        m_app.getWeb().getRankList(getActivity(),
                m_app.getMe().UserId,
                spnSex.getSelectedItemPosition(),
                spnDay.getSelectedItemPosition(),
                w_nOffset + "",
                p_NetworDialog,
                m_Search,
                m_show,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        // Every reply, including an empty page, sends message 0, so the list is
                        // redrawn and the refresh spinner stops.
                        Net.UserList w_result = (Net.UserList) p_result;
                        if (w_result.Users.size() > 0) {
                            // A first page replaces the rows held; a later page is appended to
                            // them. An empty result still signals the handler, so the adapter is
                            // redrawn and the pull-to-refresh spinner stops.
                            if (w_nOffset == 0) m_chartActivity.m_ArrayUserInfo.clear();
                            m_chartActivity.m_ArrayUserInfo.addAll(w_result.Users);
                            if (p_NetworDialog) {
                                lodingHandler.sendEmptyMessage(0);
                            } else {
                                lodingHandler.sendEmptyMessage(0);
                            }
                        } else {
                            lodingHandler.sendEmptyMessage(0);
                        }
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        // After a failed load the search is dropped, so the next load asks for the
                        // unfiltered list.
                        m_Search = "";
                        lodingHandler.sendEmptyMessage(0);
                        int w_ErrCode = getResources().getIdentifier(p_strErrorMsg, "string",
                                m_chartActivity.getPackageName());
                        Toast.makeText(getActivity(), w_ErrCode != 0 ? getString(w_ErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Created with no looper argument, so it runs on the thread that built the fragment. The
     * network callbacks use it to touch the views.
     */
    private Handler lodingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            lvMainAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
            // Only a positive target scrolls. After a load-more with 20 old rows, the list glides
            // to row 20, the first new one.
            if (m_NewPosition > 0) {
                m_ListView.smoothScrollToPosition(m_NewPosition);
            }
            m_NewPosition = 0;
        }
    };
    /***
     * Send the pending message and store it locally
     *
     * @param p_isHeart: Whether the Heart
     */
    private void sendMsg(boolean p_isHeart) {
        // Only users with UserId above 910 get the XMPP message and the local records. For
        // example, 911 is sent while 910 is skipped, yet the text is still cleared.
        if (m_UserInfo.UserId > 910) {
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgText(m_UserInfo, m_SendMsg, w_Time);
            m_app.getDbManager().addMessage(m_UserInfo.UserId,
                    m_SendMsg,
                    w_Time, 1, 0, 0);
            // p_isHeart is true only when reached through SendMsgHeart, and then the chat entry
            // records the heart time.
            if (p_isHeart) {
                m_app.getDbManager().addMsgUserHeartTime(
                        m_UserInfo.UserId,
                        m_UserInfo.ImageUrl,
                        m_UserInfo.NickName,
                        m_UserInfo.Sex,
                        w_Time,
                        m_SendMsg,
                        false,
                        m_UserInfo.VipLevel,
                        w_Time);
            } else {
                m_app.getDbManager().addMsgUser(
                        m_UserInfo.UserId,
                        m_UserInfo.ImageUrl,
                        m_UserInfo.NickName,
                        m_UserInfo.Sex,
                        w_Time,
                        m_SendMsg,
                        false,
                        m_UserInfo.VipLevel);
            }
        }
        m_SendMsg = "";
    }
    /**
     * Reset to 0 on each video click. onRequestPermissionsResult calls videoConnect only when this
     * is not 1.
     */
    int Check = 0;
    private void videoConnect(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        // Compares the balance with the callee's call price. For example, Heart 50 and CallHeart
        // 60 fail, showing a toast and a dialog with data 0, which onDialogYes turns into the
        // shop.
        if (m_app.getMe().Heart >= p_userInfo.CallHeart) {
            Intent intent = new Intent(getContext(), VideoConnectActivity.class);
            intent.putExtra("user", p_userInfo);
            intent.putExtra("SendCall", true);
            getContext().startActivity(intent);
        }else {
            Toast.makeText(getContext(), getContext().getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
            m_YorNDialogFragment.show(getFragmentManager(),
                    getString(R.string.video_no_heart_title),
                    getString(R.string.video_no_heart_text), 0);
        }
    }
    @Override
    public void onListLV_Click(UserInfo p_userInfo) {

    }

    @Override
    public void onListLV_Profile_Click(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        // Stores the target and lets the activity open the profile screen for this user.
        m_chartActivity.FragProfile(p_userInfo,true);
    }

    @Override
    public void onListLV_Video_Click(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        Check=0;
        // From API 23, camera and microphone must be granted at run time. func_PermissionCheck
        // collects the missing ones, and request code 1 is matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if(func_PermissionCheck() == false){
                requestPermissions(w_RequestPermission,1);
            }else{
                videoConnect(p_userInfo);
            }
        }else{
            videoConnect(p_userInfo);
        }
    }

    @Override
    public void onListLV_Msg_Click(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        m_MsgInputDialogFragment.show(getFragmentManager(), p_userInfo);
    }

    @Override
    public void onListLV_Add() {
        // The current row count becomes both the load offset and the scroll target, so the list
        // glides to the first appended row.
        m_NewPosition = m_chartActivity.m_ArrayUserInfo.size();
        arrListMake(true);
    }

    @Override
    public void onReadImage_Click(String p_ImageUrl) {
        // Drops the first seven characters of the given URL before passing it to the image viewer,
        // so the string must be at least seven long.
        String w_Img = p_ImageUrl.substring(7);
        Intent it = new Intent(getActivity(), ImageViewActivity.class);
        it.putExtra("ImageURL", w_Img);
        startActivity(it);
    }

    @Override
    public void onDP_Profile(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        m_chartActivity.FragProfile(p_userInfo,true);
    }

    @Override
    public void onDP_Video(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;

        // Price check as in videoConnect. When it passes, users with UserId up to 910 open
        // VideoAiConnectActivity for a result, and others open VideoConnectActivity.
        if (m_app.getMe().Heart >= p_userInfo.CallHeart) {
            if (p_userInfo.UserId <= 910) {
                Intent it = new Intent(getActivity(), VideoAiConnectActivity.class);
                it.putExtra("user",p_userInfo);
                it.putExtra("SendCall",true);
                // onActivityResult reloads the list on RESULT_OK whatever the request code, so 102
                // is not checked there.
                startActivityForResult(it, 102);
            } else {
                Intent it = new Intent(getActivity(), VideoConnectActivity.class);
                it.putExtra("user", p_userInfo);
                it.putExtra("SendCall", true);
                startActivity(it);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.video_no_heart),
                    Toast.LENGTH_LONG).show();
            m_YorNDialogFragment.show(getFragmentManager(),
                    getString(R.string.video_no_heart_title),
                    getString(R.string.video_no_heart_text), 0);
        }
    }

    @Override
    public void onDP_VideoTollFree(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        // Users with UserId up to 1000 are refused at once with no server call. Others must get
        // videoIndex 1 from the server before the toll-free call opens.
        if(p_userInfo.UserId<=1000){
            Toast.makeText(getActivity(), getString(R.string.video_refusal),
                    Toast.LENGTH_LONG).show();
        }else {
            m_app.getWeb().getUserTollFree(getActivity(),
                    p_userInfo.UserId,
                    new Net.OnResponseListener() {
                        @Override
                        public void onSuccess(Net.ResponseResult p_result) {
                            Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
                            if (w_result.videoIndex == 1) {
                                Intent it = new Intent(getActivity(), VideoTollFreeActivity.class);
                                it.putExtra("user",p_userInfo);
                                it.putExtra("SendCall",true);
                                startActivity(it);
                            }else{
                                Toast.makeText(getActivity(), getString(R.string.video_refusal),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        @Override
                        public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                            int w_ErrCode = getResources().getIdentifier(p_strErrorMsg, "string",
                                    m_chartActivity.getPackageName());
                            Toast.makeText(getActivity(), w_ErrCode != 0 ? getString(w_ErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    @Override
    public void onDP_Message(UserInfo p_userInfo, String p_msg) {
        m_UserInfo = p_userInfo;
        // Profile-dialog messages skip the heart checks in onMsg_Send. They go out at once and are
        // stored as a plain chat entry.
        if ("".equals(p_msg)) {
            Toast.makeText(getActivity(), getString(R.string.msg_send_notmsg),
                    Toast.LENGTH_LONG).show();
        } else {
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgText(p_userInfo, p_msg, w_Time);
            m_app.getDbManager().addMessage(p_userInfo.UserId,
                    p_msg,
                    w_Time, 1, 0, 0);
            m_app.getDbManager().addMsgUser(
                    p_userInfo.UserId,
                    p_userInfo.ImageUrl,
                    p_userInfo.NickName,
                    p_userInfo.Sex,
                    w_Time,
                    p_msg,
                    false,
                    p_userInfo.Vip);
            Toast.makeText(getActivity(), getString(R.string.msg_send_ok),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDP_Friend(UserInfo p_userInfo, boolean p_isFriend) {
        m_UserInfo = p_userInfo;
        // When already friends, this removes the friend on the server, then locally, and sends the
        // "Friend#remove#" control message over XMPP.
        if (p_isFriend) {//You have Friend
            m_app.getWeb().removeFriend(getActivity(),
                    m_app.getMe().UserId,
                    p_userInfo.UserId,
                    new Net.OnResponseListener() {
                        @Override
                        public void onSuccess(Net.ResponseResult p_result) {
                            m_app.getDbManager().removeFriendUser(p_userInfo.UserId);
                            long w_Time = System.currentTimeMillis();
                            m_app.getXmppEndPoint().sendMsgFriend(p_userInfo,
                                    "Friend#remove#", w_Time);
                            Toast.makeText(getActivity(), getString(R.string.friend_remove),
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                            int w_ErrCode = getResources().getIdentifier(p_strErrorMsg, "string",
                                    m_chartActivity.getPackageName());
                            Toast.makeText(getActivity(), w_ErrCode != 0 ? getString(w_ErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            m_UserInfo = p_userInfo;
            // VIP users and users with a stored heart-time record for this target add the friend
            // at no charge.
            if (m_app.getMe().VipLevel > 0 ||
                    m_app.getDbManager().isMsgHeartTime(p_userInfo.UserId)) {
                addFriend(false);
            } else {
                // When the balance covers the message cost, the dialog opens with data
                // SENDMSG_MSG_FRIEND. Otherwise it opens with data 0 to lead to the shop.
                if (m_app.getMe().Heart >= m_MsgHeart) {
                    m_YorNDialogFragment.show(getFragmentManager(),
                            getString(R.string.message_dlgtitle_send),
                            String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart),
                            SENDMSG_MSG_FRIEND);
                } else {
                    m_YorNDialogFragment.show(getFragmentManager(),
                            getString(R.string.message_dlgtitle_heart),
                            String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart),
                            0);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result clears the rows, reloads the first page without the dialog and
        // scrolls to the top.
        if (resultCode == Activity.RESULT_OK) {
            m_chartActivity.m_ArrayUserInfo.clear();
            arrListMake(false);
            m_ListView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onDialogYes(int p_data) {
        // Data 0 always means a shortage of hearts and opens the shop. SENDMSG_MSG_TEXT or
        // SENDMSG_MSG_FRIEND means the user agreed to pay and starts the heart deduction.
        if (p_data == 0) {
            m_chartActivity.FragShop();
        }else if (p_data == SENDMSG_MSG_TEXT || p_data == SENDMSG_MSG_FRIEND) {
            SendMsgHeart(p_data);
        }
    }

    @Override
    public void onDialogNo(int p_data) {

    }

    @Override
    public void onMsg_Send(String p_SendMsg) {
        // Empty text is refused with a toast. Otherwise the text waits in m_SendMsg, and
        // m_UserInfo, set when the input dialog opened, names the target.
        if ("".equals(p_SendMsg)) {
            Toast.makeText(getContext(), getContext().getString(R.string.msg_send_notmsg),
                    Toast.LENGTH_LONG).show();
        } else {
            m_SendMsg = p_SendMsg;
            // Free for VIP users or users with a heart-time record. Otherwise the dialog quotes
            // m_MsgHeart and either confirms the charge or leads to the shop.
            if (m_app.getMe().VipLevel > 0 ||
                    m_app.getDbManager().isMsgHeartTime(m_UserInfo.UserId)) {
                sendMsg(false);
            } else {
                if (m_app.getMe().Heart >= m_MsgHeart) {
                    m_YorNDialogFragment.show(getFragmentManager(),
                            getContext().getString(R.string.message_dlgtitle_send),
                            String.format(getContext().getString(R.string.message_dlgmsg_send), m_MsgHeart),
                            SENDMSG_MSG_TEXT);
                } else {
                    m_YorNDialogFragment.show(getFragmentManager(),
                            getContext().getString(R.string.message_dlgtitle_heart),
                            String.format(getContext().getString(R.string.message_dlgmsg_heart), m_MsgHeart),
                            0);
                }
            }
        }
    }
/*==================================================================================================
    android 6.0 이상
===================================================================================================*/
    String[] w_RequestPermission;
    /**
     * Returns true only when camera and microphone are both granted. It rebuilds
     * w_RequestPermission with just the missing ones each call; for example, camera granted and
     * audio denied gives one entry.
     */
    public boolean func_PermissionCheck(){
        boolean isCheck = true;
        String[] w_Permissions = {//Permission Name
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
        };
        List<String> w_ListPermission = new ArrayList<>();

        for(int idxPerm = 0; idxPerm < w_Permissions.length; idxPerm++){//Authorization Check
            if (ContextCompat.checkSelfPermission(getActivity(), w_Permissions[idxPerm]) != PackageManager.PERMISSION_GRANTED){
                isCheck = false;
                w_ListPermission.add(w_Permissions[idxPerm]);
            }
        }

        // toArray fills the array sized to the list, so the request names only missing
        // permissions.
        w_RequestPermission = new String [w_ListPermission.size()];
        w_RequestPermission = w_ListPermission.toArray(w_RequestPermission);

        return isCheck;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case 1:
                // An empty result array, as when the request is interrupted, does nothing. The
                // call starts only if every returned permission was granted, using the user stored
                // in m_UserInfo.
                if(grantResults.length > 0){
                    boolean isCheck = true;

                    for(int idxPerm = 0; idxPerm < grantResults.length; idxPerm++){
                        if(grantResults[idxPerm] != PackageManager.PERMISSION_GRANTED) {
                            isCheck = false;
                            break;
                        }
                    }
                    if(isCheck == true){
                        if(Check != 1)
                            videoConnect(m_UserInfo);
                    }
                }
                break;
        }
    }
}
