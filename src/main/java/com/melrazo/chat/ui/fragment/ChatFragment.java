/*
 * Shows a paged, pull-to-refresh list of users kept in the host activity's shared list. Taps on
 * list rows and on profile dialogs become profile views, video calls, text messages and friend
 * changes. arrListMake sends the last loaded user's Reg_time as a cursor, and every response or
 * failure posts to lodingHandler, which refreshes the adapter, ends the spinner and scrolls to the
 * first new row. Paid messages and friend requests go through the yes/no dialog and then
 * SendMsgHeart, which spends hearts before sendMsg or addFriend runs. m_UserInfo holds the user
 * from the latest click and is read by these later callbacks.
 */
package com.melrazo.chat.ui.fragment;

import android.Manifest;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.LVMainAdapter2;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.ChatWritingActivity;
import com.melrazo.chat.ui.ImageViewActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoAiConnectActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.VideoTollFreeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment implements LVMainAdapter2.OnLVMainListener,
        ProfileDialogFragment.OnDialogProfileListener,YorNDialogFragment.OnDialogYorNInputListener,MsgInputDialogFragment.OnDialogMsgInputListener {
    private static String TAG = "ChatFragment";
    /**
     * Static, so newInstance sets the search term for every ChatFragment; it is sent with each
     * user-list request and is reset to empty when a request fails.
     */
    private static String m_Search = "";

    private MainActivity m_chartActivity = null;
    private LVMainAdapter2 lvMainAdapter;
    private PullToRefreshListView mPullRefreshListView;
    private ListView m_ListView;

    /**
     * Passed unchanged to getUserList on every request.
     */
    public int m_show= 1;

    public ImageButton chat_btn_menu;

    /**
     * Row that lodingHandler scrolls to after a load, with 0 meaning no scroll. Before a next page
     * loads it is set to the current row count, so with 20 rows loaded the view scrolls to index
     * 20, the first new row.
     */
    private int m_NewPosition =0;

    private ProfileDialogFragment m_ProfileDialogFragment;
    private YorNDialogFragment m_YorNDialogFragment;
    private MsgInputDialogFragment m_MsgInputDialogFragment;

    /**
     * Heart cost per message or friend request, fetched by checkMsgHeart on each resume. It is
     * compared with the user's own Heart and shown in the confirmation text, and it stays 0 until
     * the first successful fetch.
     */
    private int m_MsgHeart;

    private ApplicationSetting m_app;

    /**
     * Filled by func_PermissionCheck with only the permissions not yet granted, then handed to
     * requestPermissions.
     */
    String[] w_RequestPermission;
    /**
     * Reset to 0 on each video click and compared with 1 before a granted permission result starts
     * the call.
     */
    int Check =0;

    /**
     * Codes passed through the yes/no dialog and back to onDialogYes. 0 is already used for the
     * shop prompt, so these must stay distinct from 0 and from each other.
     */
    private static final int SENDMSG_MSG_TEXT = -1;
    private static final int SENDMSG_MSG_FRIEND = 1;
    private UserInfo m_UserInfo;
    /**
     * Holds the typed text while confirmation and heart spending run asynchronously; sendMsg
     * clears it.
     */
    private String m_SendMsg ="";

    /**
     * The term goes into the static m_Search, not into the fragment's arguments.
     */
    public static ChatFragment newInstance(String p_Search) {
        m_Search = p_Search;
        ChatFragment fragment = new ChatFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses getActivity(), so this depends on onAttach having run first.
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_chat, container, false);
        init(w_view);
        return w_view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes m_MsgHeart on each resume, so the price shown in dialogs follows the server.
        checkMsgHeart();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row so init can restore the scroll position when the view is
        // rebuilt.
        m_chartActivity.m_ArrayUserInfoPosition =  m_ListView.getFirstVisiblePosition();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity throws ClassCastException here.
        m_chartActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void init(View p_view) {
        // Empties the shared list before the adapter is built, so the first arrListMake call sends
        // the "0" cursor.
        m_chartActivity.m_ArrayUserInfo.clear();

        mPullRefreshListView = (PullToRefreshListView) p_view.findViewById(R.id.lv_main);

        chat_btn_menu =  (ImageButton)p_view.findViewById(R.id.chat_btn_menu);
        chat_btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatWritingActivity.class);
                // onActivityResult reloads on RESULT_OK without checking this request code.
                startActivityForResult(intent, 104); // 작성 화면
            }
        });


        mPullRefreshListView.setVisibility(View.VISIBLE);

        lvMainAdapter = new LVMainAdapter2(m_chartActivity, m_chartActivity.m_ArrayUserInfo,this);
        m_ListView = mPullRefreshListView.getRefreshableView();

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull down restarts from the top. Clearing the list makes arrListMake send cursor
                // "0", and a zero scroll target keeps the view where the refresh leaves it.
                m_NewPosition = 0;
                m_chartActivity.m_ArrayUserInfo.clear();
                arrListMake(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull up appends a page; the current size is the index the first appended row
                // will take.
                m_NewPosition = m_chartActivity.m_ArrayUserInfo.size();
                arrListMake(false);
            }
        });
        // Shown by the pull-to-refresh view whenever the adapter has no rows.
        TextView tv = new TextView(m_chartActivity);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.list_err_no_member));
        mPullRefreshListView.setEmptyView(tv);
        m_ListView.setAdapter(lvMainAdapter);
        // Clamps the saved position: any value larger than the current row count falls back to 0
        // before setSelection.
        if(m_chartActivity.m_ArrayUserInfoPosition >m_chartActivity.m_ArrayUserInfo.size()){
            m_chartActivity.m_ArrayUserInfoPosition = 0;
        }
        m_ListView.setSelection(m_chartActivity.m_ArrayUserInfoPosition);

        // The three dialogs are created once per view and made non-cancelable, so they close only
        // through their own buttons. The fragment is their listener.
        m_ProfileDialogFragment = ProfileDialogFragment.newInstance(this);
        m_ProfileDialogFragment.setCancelable(false);

        m_YorNDialogFragment =  YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);

        m_MsgInputDialogFragment = MsgInputDialogFragment.newInstance(this);
        m_MsgInputDialogFragment.setCancelable(false);

        // The first load passes true as getUserList's p_NetworDialog argument; pull refreshes pass
        // false.
        arrListMake(true);
    }
    private void checkMsgHeart(){
        // On success the server's UserHeart becomes the per-message cost; on failure only a toast
        // is shown and m_MsgHeart keeps its old value.
        m_app.getWeb().getMsgHeart(getActivity(), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;
                m_MsgHeart = w_result.UserHeart;
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // Treats the server message as a string resource name. getIdentifier returns 0
                // when no such resource exists, and then the raw message is shown instead. Every
                // failure handler here follows the same pattern.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg,
                        "string", m_chartActivity.getPackageName());

                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Calls setMsgHeartTime with the fixed value 2. On success it saves the returned heart balance
     * to the user's profile, then runs the deferred action: SENDMSG_MSG_TEXT leads to
     * sendMsg(true) and SENDMSG_MSG_FRIEND leads to addFriend(true). Any other index only updates
     * the balance.
     */
    private void  SendMsgHeart(final int p_Index){
        m_app.getWeb().setMsgHeartTime(getActivity(), m_app.getMe().UserId, 2, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;
                m_app.getMe().Heart = w_result.UserHeart;
                m_app.getMe().save(getActivity());
                switch (p_Index) {
                    case SENDMSG_MSG_TEXT: {
                        sendMsg(true);
                        break;
                    }
                    case SENDMSG_MSG_FRIEND: {
                        addFriend(true);
                        break;
                    }
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg,
                        "string", m_chartActivity.getPackageName());

                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Reads m_UserInfo, so a click handler must set it first. On success the friend is stored
     * locally, "Friend#add#" is sent over XMPP, and a local message plus conversation row are
     * written. m_UserInfo is cleared on success and on failure.
     */
    private void addFriend(final boolean p_isHeart){
        m_app.getWeb().addFriend(getActivity(), m_app.getMe().UserId,m_UserInfo.UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                final Net.IsCheckFriend w_result = (Net.IsCheckFriend) p_result;
                m_app.getDbManager().addFriendUser(m_UserInfo.UserId, w_result.isFriend);
                // One timestamp is reused for the XMPP send, the stored message and the
                // conversation row so that all three match.
                long w_Time = System.currentTimeMillis();

                m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#add#", w_Time);
                // setFriendAddMsg runs only when getFriendAddMsg reports a positive count for this
                // user.
                if(m_app.getDbManager().getFriendAddMsg(m_UserInfo.UserId) > 0){
                    m_app.getDbManager().setFriendAddMsg(m_UserInfo.UserId);
                }
                String w_SendMsg = getString(R.string.msguser_friend);
                m_app.getDbManager().addMessage(m_UserInfo.UserId, w_SendMsg, w_Time, 1, 0, 0);
                // When hearts were just spent, the conversation row also gets the heart time,
                // which later makes isMsgHeartTime skip the charge for this user.
                if(p_isHeart){
                    m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_SendMsg, false, m_UserInfo.VipLevel, w_Time);
                }else{
                    m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_SendMsg, false, m_UserInfo.VipLevel);
                }
                Toast.makeText(getActivity(), getString(R.string.friend_add), Toast.LENGTH_LONG).show();
                m_UserInfo = null;

            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg,
                        "string", m_chartActivity.getPackageName());

                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                m_UserInfo = null;
            }
        });

    }
    /**
     * Before every request this overwrites the shared sort settings on the application object. The
     * sex value actually sent is sortSex - 1, which is 1.
     */
    public void arrListMake(final boolean p_NetworDialog){
        String m_sort= "0";
        m_app.sortSex = 2;
        m_app.sortLocal = 1;
        m_app.sortSorting = 0;
        // Paging cursor: this is the Reg_time of the last loaded user, or "0" when nothing is
        // loaded yet; a first page starts the adapter's paging over.
        if(m_chartActivity.m_ArrayUserInfo.size() > 0){
            m_sort = m_chartActivity.m_ArrayUserInfo.get(m_chartActivity.m_ArrayUserInfo.size() - 1).Reg_time;
        }else{
            lvMainAdapter.no = 29;
        }
        m_app.getWeb().getUserList(getActivity(), m_app.getMe().UserId, m_app.sortSex -1, m_app.sortLocal, m_app.sortSorting, m_sort, p_NetworDialog, m_Search, m_show, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserList w_result = (Net.UserList) p_result;
                // Rows are appended only when the page is non-empty, but every outcome posts
                // message 0 so that the adapter refresh and the end of the spinner run through
                // lodingHandler.
                if(w_result.Users.size() > 0){
                    m_chartActivity.m_ArrayUserInfo.addAll(w_result.Users);

                    if(p_NetworDialog){
                        lodingHandler.sendEmptyMessage(0);
                    }else{
                        lodingHandler.sendEmptyMessage(0);
                    }
                }else{
                    lodingHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // A failed request drops the search term, so the next load is made without it.
                m_Search = "";
                lodingHandler.sendEmptyMessage(0);
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg,
                        "string", m_chartActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });

    }
    /**
     * Sends and records only when UserId is above 910. For UserId 910 nothing is sent; for 911 the
     * message goes out over XMPP and is stored. m_SendMsg is cleared in both cases.
     */
    private void sendMsg(boolean p_isHeart){
        if(m_UserInfo.UserId > 910){
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgText(m_UserInfo, m_SendMsg, w_Time);
            m_app.getDbManager().addMessage(m_UserInfo.UserId, m_SendMsg, w_Time, 1, 0, 0);
            if(p_isHeart){
                m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, m_SendMsg, false, m_UserInfo.VipLevel, w_Time);
            }else{
                m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, m_SendMsg, false, m_UserInfo.VipLevel);
            }
        }
        m_SendMsg = "";
    }
    /**
     * Starts a call when the user's own Heart is at least the target's CallHeart, so 5 against 5
     * is enough. Otherwise it shows a toast and the yes/no dialog with code 0, and Yes on that
     * dialog opens the shop through onDialogYes.
     */
    private void videoConnect(UserInfo p_userInfo){
        m_UserInfo = p_userInfo;
        if (m_app.getMe().Heart >= p_userInfo.CallHeart) {
            Intent intent = new Intent(getContext(), VideoConnectActivity.class);
            intent.putExtra("user", p_userInfo);
            intent.putExtra("SendCall", true);
            getContext().startActivity(intent);
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
            m_YorNDialogFragment.show(getFragmentManager(),
                    getString(R.string.video_no_heart_title),
                    getString(R.string.video_no_heart_text), 0);
        }
    }
    /**
     * Taps on a row outside its buttons do nothing here.
     */
    @Override
    public void onListLV_Click(UserInfo p_userInfo) {

    }

    @Override
    public void onListLV_Profile_Click(final UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
         m_chartActivity.FragProfile(p_userInfo,true);
    }

    @Override
    public void onListLV_Video_Click(final UserInfo p_userInfo) {

        m_UserInfo = p_userInfo;
        Check =0;
        // From API 23 on, camera and microphone permission is checked at runtime. Request code 1
        // is matched in onRequestPermissionsResult, which then starts the call for the saved
        // m_UserInfo.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!func_PermissionCheck()){
                // 접근권한 확인
                requestPermissions(w_RequestPermission,1);
            }else{
                videoConnect(p_userInfo);
            }
        }else{
            videoConnect(p_userInfo);
        }
    }

    @Override
    public void onListLV_Msg_Click(final UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        m_MsgInputDialogFragment.show(getFragmentManager(), p_userInfo);
    }

    /**
     * Loads the next page on the adapter's request, with the scroll target set to the current row
     * count.
     */
    @Override
    public void onListLV_Add() {
        m_NewPosition = m_chartActivity.m_ArrayUserInfo.size();
        arrListMake(true);
    }
    @Override
    public void onReadImage_Click(String p_ImageUrl) {
        // Drops the first seven characters of the URL; a shorter string throws
        // StringIndexOutOfBoundsException.
        String p_Url =p_ImageUrl.substring(7);
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("ImageURL",p_Url);
        startActivity(intent);
    }
    @Override
    public void onDP_Profile(final UserInfo p_userInfo){
        m_UserInfo = p_userInfo;
        m_chartActivity.FragProfile(p_userInfo,true);
    }
    /**
     * Unlike videoConnect, this path checks no permissions and chooses the screen by UserId. 910
     * or below opens VideoAiConnectActivity for a result; anything above opens
     * VideoConnectActivity.
     */
    @Override
    public void onDP_Video(final UserInfo p_userInfo){
        m_UserInfo = p_userInfo;
        if (m_app.getMe().Heart >= p_userInfo.CallHeart) {
            if(p_userInfo.UserId <= 910){
                Intent intent = new Intent(getActivity(), VideoAiConnectActivity.class);
                intent.putExtra("user", p_userInfo);
                intent.putExtra("SendCall", true);
                // A RESULT_OK from this screen makes onActivityResult reload the list.
                startActivityForResult(intent,102);
            }else{
                Intent intent = new Intent(getActivity(), VideoConnectActivity.class);
                intent.putExtra("user", p_userInfo);
                intent.putExtra("SendCall", true);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
            m_YorNDialogFragment.show(getFragmentManager(),
                    getString(R.string.video_no_heart_title),
                    getString(R.string.video_no_heart_text), 0);
        }
    }
    /**
     * UserId 1000 or below is refused at once, with no request. For higher ids the server decides:
     * videoIndex 1 starts the call, and any other value shows the refusal toast.
     */
    @Override
    public void onDP_VideoTollFree(final UserInfo p_userInfo){
        m_UserInfo = p_userInfo;
        if(p_userInfo.UserId <= 1000){
            Toast.makeText(getActivity(), getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
        } else{
            m_app.getWeb().getUserTollFree(getActivity(), p_userInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
                    if(w_result.videoIndex == 1){
                        Intent intent = new Intent(getActivity(), VideoTollFreeActivity.class);
                        intent.putExtra("user", p_userInfo);
                        intent.putExtra("SendCall", true);
                        startActivity(intent);
                    } else{
                        Toast.makeText(getActivity(), getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg,
                            "string", m_chartActivity.getPackageName());

                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Sends immediately, with no heart or VIP check. Only the exact empty string is rejected.
     */
    @Override
    public void onDP_Message(UserInfo p_userInfo, String p_msg){
        m_UserInfo = p_userInfo;
        if("".equals(p_msg)) {
            Toast.makeText(getActivity(), getString(R.string.msg_send_notmsg), Toast.LENGTH_LONG).show();
        } else{
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgText(p_userInfo, p_msg, w_Time);
            m_app.getDbManager().addMessage(p_userInfo.UserId, p_msg, w_Time, 1, 0, 0);
            m_app.getDbManager().addMsgUser(p_userInfo.UserId, p_userInfo.ImageUrl, p_userInfo.NickName, p_userInfo.Sex, w_Time, p_msg, false, p_userInfo.Vip);
            Toast.makeText(getActivity(), getString(R.string.msg_send_ok), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * If the user is already a friend, the friend is removed on the server, then locally, and
     * "Friend#remove#" is sent. Otherwise the add path below applies, with heart gating.
     */
    @Override
    public void onDP_Friend(final UserInfo p_userInfo, final boolean p_isFriend){
        m_UserInfo = p_userInfo;
        if(p_isFriend){
            m_app.getWeb().removeFriend(getActivity(), m_app.getMe().UserId, p_userInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    m_app.getDbManager().removeFriendUser(p_userInfo.UserId);
                    long w_Time = System.currentTimeMillis();
                    m_app.getXmppEndPoint().sendMsgFriend(p_userInfo, "Friend#remove#", w_Time);
                    Toast.makeText(getActivity(), getString(R.string.friend_remove), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg,
                            "string", m_chartActivity.getPackageName());

                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        } else{
            m_UserInfo = p_userInfo;
            // VIP users, or users that already have a heart time for this target, add the friend
            // without charge. Otherwise, with Heart 3 and a cost of 5 the shop prompt (code 0)
            // appears; with Heart 5 the confirmation carries SENDMSG_MSG_FRIEND.
            if (m_app.getMe().VipLevel > 0 || m_app.getDbManager().isMsgHeartTime(p_userInfo.UserId)) {
                addFriend(false);
            }else{
                if ((m_app.getMe().Heart >= m_MsgHeart)) {
                    m_YorNDialogFragment.show(getFragmentManager(),
                            getString(R.string.message_dlgtitle_send),
                            String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_FRIEND);
                } else {
                    m_YorNDialogFragment.show(getFragmentManager(),
                            getString(R.string.message_dlgtitle_heart),
                            String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart), 0);
                }
            }
        }
    }

    /**
     * RESULT_OK from any request clears the list and notifies the adapter so the old rows vanish
     * at once, then reloads the first page and scrolls to the top.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            m_chartActivity.m_ArrayUserInfo.clear();
            lvMainAdapter.notifyDataSetChanged();
            arrListMake(false);
            m_ListView.smoothScrollToPosition(0);
        }
    }
    /**
     * Dispatches by the code the dialog was opened with: 0 opens the shop, and the two send codes
     * spend hearts through SendMsgHeart before acting.
     */
    @Override
    public void onDialogYes(int p_data) {
        if(p_data == 0){
            m_chartActivity.FragShop();
        }else if(p_data == SENDMSG_MSG_TEXT){
            SendMsgHeart(p_data);
        }else if(p_data == SENDMSG_MSG_FRIEND){
            SendMsgHeart(p_data);
        }
    }

    @Override
    public void onDialogNo(int p_data) {

    }

    /**
     * Relies on m_UserInfo having been set by onListLV_Msg_Click before the input dialog opened.
     */
    @Override
    public void onMsg_Send(String p_SendMsg) {
        if("".equals(p_SendMsg)) {
            Toast.makeText(getContext(), getContext().getString(R.string.msg_send_notmsg), Toast.LENGTH_LONG).show();
        } else{
            m_SendMsg = p_SendMsg;
            // Same gate as adding a friend: VIP or an existing heart time sends free, enough
            // hearts asks for confirmation with SENDMSG_MSG_TEXT, and too few hearts offers the
            // shop.
            if(m_app.getMe().VipLevel > 0 || m_app.getDbManager().isMsgHeartTime(m_UserInfo.UserId)){
                sendMsg(false);
            }else{
                if (m_app.getMe().Heart >= m_MsgHeart) {
                    m_YorNDialogFragment.show(getFragmentManager(),
                            getContext().getString(R.string.message_dlgtitle_send),
                            String.format(getContext().getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_TEXT);
                } else {
                    m_YorNDialogFragment.show(getFragmentManager(),
                            getContext().getString(R.string.message_dlgtitle_heart),
                            String.format(getContext().getString(R.string.message_dlgmsg_heart), m_MsgHeart), 0);
                }
            }
        }
    }
    /**
     * Built without an explicit Looper, so it is bound to the thread that creates the fragment.
     * Resetting m_NewPosition after use keeps later loads from scrolling unless a caller sets it
     * again.
     */
    private Handler lodingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            lvMainAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
            if(m_NewPosition >0){
                m_ListView.smoothScrollToPosition(m_NewPosition);
            }
            m_NewPosition = 0;
        }
    };
    /**
     * Returns true only when both CAMERA and RECORD_AUDIO are granted. As a side effect it lists
     * the missing ones, so with camera granted and audio denied it returns false and
     * w_RequestPermission holds only RECORD_AUDIO.
     */
    public boolean func_PermissionCheck(){
        boolean isCheck = true;
        String[] w_Permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };

        List<String> w_ListPermission = new ArrayList<String>();
        for (int i =0 ; w_Permissions.length > i; i++) {
            if (ContextCompat.checkSelfPermission(getActivity(), w_Permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                isCheck = false;
                w_ListPermission.add(w_Permissions[i]);
            }
        }
        w_RequestPermission =  w_ListPermission.toArray(new String[w_ListPermission.size()]);
        return isCheck;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if(grantResults.length > 0) {
                    boolean isCheck = true;
                    for (int i = 0; grantResults.length > i; i++) {
                        if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                            isCheck = false;
                            break;
                        }
                    }
                    if (isCheck) {
                        if(Check!=1)
                            videoConnect(m_UserInfo);
                    }
                }
            }
        }
    }
}
