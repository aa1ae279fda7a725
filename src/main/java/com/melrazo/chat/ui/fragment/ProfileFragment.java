/*
 * Shows one user's profile with that user's posts in a pull-to-refresh list, and lets the viewer
 * write, recommend or delete posts, send a message, add or remove a friend, block, like, and start
 * a video or toll-free call. onCreateView reads the block and friend state from the local
 * database, then init links the adapter to m_arrWritingInfo and loads the first page. Every server
 * call goes through m_app.getWeb() with a callback. Most success paths update fields or the local
 * database and then post to lodingHandler, which reloads the message heart cost, redraws the list
 * and ends the refresh. One shared yes/no dialog carries an int code that onDialogYes routes to
 * the shop, a paid send or a post delete.
 */
package com.melrazo.chat.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.ProfileAdapter;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.WritingInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoAiConnectActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.VideoTollFreeActivity;
import com.melrazo.chat.ui.WritingActivity;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own message-input dialog, its yes/no dialog and the profile
 * adapter's row buttons, so all user actions come back into this class.
 */
public class ProfileFragment extends Fragment implements MsgInputDialogFragment.OnDialogMsgInputListener
                                                        ,YorNDialogFragment.OnDialogYorNInputListener
                                                        ,ProfileAdapter.OnProfileListener {

    private String TAG = "ProfileFragment";

    /**
     * Per instance, set by newInstance; it is not restored from a Bundle when the fragment is
     * recreated.
     */
    private UserInfo m_UserInfo = null;
    /**
     * Negative dialog codes for the two paid actions; onDialogYes separates them from 0, which
     * opens the shop, and from post numbers, which delete a post.
     */
    private static final int SENDMSG_MSG_TEXT = -1;
    private static final int SENDMSG_MSG_FRIEND = -2;

    private View w_view;
    private PullToRefreshListView mPullRefreshListView;
    private ListView m_ListView;
    private ProfileAdapter m_ProfileAdapter;
    private MsgInputDialogFragment m_MsgInputDialogFragment;
    private YorNDialogFragment m_YorNDialogFragment;
    /**
     * The adapter gets this same list in init, so posts are cleared and added in place and then
     * shown with notifyDataSetChanged; assigning a new list would leave the adapter on the old
     * one.
     */
    private ArrayList<WritingInfo> m_arrWritingInfo;

    private MainActivity m_mainActivity = null;
    private ApplicationSetting m_app;
    private ImageLoader m_volleyImageLoader = null;
    /**
     * Greater than 0 means the viewed user is a friend; it is read from the database on view
     * creation, set from the server reply on add, and reset to 0 on remove.
     */
    private int isFriend = 0;
    private boolean isBlock = false;
    /**
     * Heart cost of a paid message or friend request; it stays 0 until checkMsgHeart first
     * succeeds, and checkMsgHeart runs only from lodingHandler.
     */
    private int m_MsgHeart;

    public static ProfileFragment newInstance(UserInfo p_userInfo) {
        ProfileFragment fragment = new ProfileFragment();
        // Stored in the instance rather than in fragment arguments, so the user is only known
        // while this fragment lives.
        fragment.m_UserInfo = p_userInfo;
        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment; only newInstance
     * sets the user.
     */
    public ProfileFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application object to be an ApplicationSetting; it supplies the web client,
        // database, XMPP endpoint and the current user through getMe().
        m_app = ((ApplicationSetting) getActivity().getApplicationContext());
        m_volleyImageLoader = m_app.getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        w_view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Both checks need m_app from onCreate and a non-null m_UserInfo, and they run before init
        // so the adapter draws the right friend and block state.
        checkBlock();
        checkFriend();
        init(w_view);
        return w_view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or this cast throws; it is used for navigation, the
        // adapter context and the package name in error lookups.
        m_mainActivity = (MainActivity) activity;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void checkFriend(){
        isFriend = m_app.getDbManager().isFriendUser(m_UserInfo.UserId);
    }

    private void checkBlock(){
        isBlock = m_app.getDbManager().isBlockUser(m_UserInfo.UserId);
    }
    private void init(View p_view) {

        m_arrWritingInfo = new ArrayList<>();
        m_ProfileAdapter = new ProfileAdapter(m_mainActivity, m_UserInfo, m_arrWritingInfo, this);
        mPullRefreshListView = (PullToRefreshListView)p_view.findViewById(R.id.profile_lv_list);
        m_ListView = mPullRefreshListView.getRefreshableView();
        // Loads the first page from offset 0, showing the network dialog.
        arrListMake(0, true);
        // Pull-down does nothing. Pull-up passes the current post count as p_sort, so with 20
        // posts loaded the next request carries 20 and the reply is appended.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {}

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                int addNum = m_arrWritingInfo.size();
                arrListMake(addNum, false);
            }
        });
        // Both dialogs are built once and reused for every action. They are not cancelable, so
        // they close only through yes or no.
        m_MsgInputDialogFragment = MsgInputDialogFragment.newInstance(this);
        m_MsgInputDialogFragment.setCancelable(false);
        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);
        m_ListView.setAdapter(m_ProfileAdapter);
    }

    //메세지 하트 정보
    private void checkMsgHeart(){
        // Stores the server's heart cost in m_MsgHeart. addreFriend and onMsg_Send compare that
        // value with the user's hearts.
        m_app.getWeb().getMsgHeart(getActivity(), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult w_result = (Net.UserHeartResult)p_result;
                m_MsgHeart = w_result.UserHeart;
            }
            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // The server error text is used as a string resource name; without a matching
                // resource in this package the text itself is shown.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Appends a page of the viewed user's posts and never clears the list. Callers that need a
     * fresh list (recommend, delete, a new post) clear m_arrWritingInfo first and pass 0.
     * p_NetworDialog is passed on to getPosts; on success both branches post the same handler
     * message.
     */
    public void arrListMake(int p_sort, final boolean p_NetworDialog) {


        m_app.getWeb().getPosts(getActivity(), m_UserInfo.UserId, p_sort, p_NetworDialog, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetPostsResult w_result = (Net.GetPostsResult)p_result;
                // An empty page adds nothing but still sends the handler message, so the pull-up
                // spinner completes and m_MsgHeart is refreshed on that path too.
                if(w_result.WritingInfos.size()>0) {
                    m_arrWritingInfo.addAll(w_result.WritingInfos);

                    if(p_NetworDialog){
                        lodingHandler.sendEmptyMessage(0);
                    }else {
                        lodingHandler.sendEmptyMessage(0);
                    }
                }else {
                    lodingHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                // The handler is also posted on failure so a pull-up spinner still stops, even
                // though the list is unchanged.
                lodingHandler.sendEmptyMessage(0);
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    //게시글 추천.
    private void recommendPost(int p_WritingNo){
        m_app.getWeb().recommendPost(getActivity(), m_app.getMe().UserId, p_WritingNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // Clears the list and reloads from offset 0 so the list shows the server's state
                // after the change; reloading without the clear would append duplicates.
                m_arrWritingInfo.clear();
                arrListMake(0,true);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    //게시글 삭제.

    private void deletePost(int p_writingNo){
        m_app.getWeb().deletePost(getActivity(), m_app.getMe().UserId, p_writingNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                m_arrWritingInfo.clear();
                arrListMake(0, true);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    //친구추가/삭제.
    private void addreFriend(){
        // A friend is removed without any heart check. Adding one may cost hearts, as in the else
        // branch.
        if(isFriend>0){
            m_app.getWeb().removeFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isFriend = 0;
                    m_app.getDbManager().removeFriendUser(m_UserInfo.UserId);
                    long w_Time = System.currentTimeMillis();
                    // Tells the other user over XMPP with the fixed text "Friend#remove#" and the
                    // current time, after the local database row is removed.
                    m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo,"Friend#remove#",w_Time);
                    lodingHandler.sendEmptyMessage(0);
                }
    
                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }else{

            // Hearts are charged only when the viewer's VipLevel is 0 or below and the database
            // has no heart-time record for this user. With enough hearts the dialog carries
            // SENDMSG_MSG_FRIEND, and yes leads to SendMsgHeart and then addFriend(true).
            // Otherwise the dialog carries 0 and yes opens the shop. For example, Heart 5 against
            // a cost of 10 shows the charge dialog.
            if(m_app.getMe().VipLevel <= 0 && !m_app.getDbManager().isMsgHeartTime(m_UserInfo.UserId)){
                //하트 비용 필요
                if(m_app.getMe().Heart>=m_MsgHeart){
                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_send), String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_FRIEND);
                }else{
                    //하트 충전 권유
                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_heart), String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart), 0);
                }
            }else{
                addFriend(false);
            }

        }
    }

    /**
     * p_isHeart is true only on the paid path from SendMsgHeart. It chooses addMsgUserHeartTime,
     * which also stores the send time, over addMsgUser.
     */
    private void addFriend(final boolean p_isHeart){

        m_app.getWeb().addFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.IsCheckFriend w_result = (Net.IsCheckFriend)p_result;
                // Takes the friend value from the server reply rather than setting 1, and stores
                // that same value in the database.
                isFriend = w_result.isFriend;
                m_app.getDbManager().addFriendUser(m_UserInfo.UserId, isFriend);
                long w_Time = System.currentTimeMillis();
                // The XMPP notice, the local message row and the chat-user entry all share w_Time,
                // so they carry one timestamp.
                m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo,"Friend#add#",w_Time);
                // When the database holds a friend-add count above 0 for this user,
                // setFriendAddMsg is called before the friend message is stored.
                if(m_app.getDbManager().getFriendAddMsg(m_UserInfo.UserId)>0){
                    m_app.getDbManager().setFriendAddMsg(m_UserInfo.UserId);
                }
                String w_SendMsg = getString(R.string.msguser_friend);

                m_app.getDbManager().addMessage(m_UserInfo.UserId, w_SendMsg, w_Time, 1, 0,0);

                if(p_isHeart){
                    m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_SendMsg, false, m_UserInfo.VipLevel, w_Time);
                }else {
                    m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_SendMsg, false, m_UserInfo.VipLevel);
                }

                lodingHandler.sendEmptyMessage(0);

            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    //차단하기.
    private void addBlock(){
        // Toggles on the cached isBlock. The field changes only after the server succeeds, so a
        // failed call keeps the old state and shows a toast.
        if(isBlock){
            m_app.getWeb().setUnblock(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isBlock = false;
                    m_app.getDbManager().removeBlockUser(m_UserInfo.UserId);
                    lodingHandler.sendEmptyMessage(0);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }else{
            m_app.getWeb().setBlock(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, true, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isBlock = true;
                    m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
                    lodingHandler.sendEmptyMessage(0);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    //유저 like요청
    public void onUserLike(final UserInfo p_UserInfo){
        // Sends a like for the given user and reports the result in a toast. A reply index of 0
        // counts as failure; any other value reloads the like display through the adapter.
        m_app.getWeb().setUserLike(getActivity(), m_app.getMe().UserId, p_UserInfo.UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
                if (w_result.videoIndex == 0){
                    Toast.makeText(getActivity(), getString(R.string.profile_like_failure), Toast.LENGTH_LONG).show();
                }else{
                    m_ProfileAdapter.onProfileLike_Reload();
                    Toast.makeText(getActivity(), getString(R.string.profile_like_success), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    //영상통화 요청.
    private void videoConnect(UserInfo p_userInfo){

        // The viewer needs at least the callee's CallHeart. Otherwise a toast and the no-heart
        // dialog with code 0 appear, so yes opens the shop.
        if(m_app.getMe().Heart >= p_userInfo.CallHeart){
            // Callees with UserId at most 910 open VideoAiConnectActivity for result 102, which
            // onActivityResult handles. Others open VideoConnectActivity with no result.
            if(p_userInfo.UserId <= 910){
                Intent intent = new Intent(getActivity(), VideoAiConnectActivity.class);
                intent.putExtra("user", p_userInfo);
                intent.putExtra("SendCall", true);
                startActivityForResult(intent, 102);
            }else{
                Intent intent = new Intent(getActivity(), VideoConnectActivity.class);
                intent.putExtra("user", p_userInfo);
                intent.putExtra("SendCall", true);
                startActivity(intent);
            }
        }else{
            //하트가 없을때.
            Toast.makeText(getActivity(),getString(R.string.video_no_heart),Toast.LENGTH_LONG).show();
            m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.video_no_heart_title), getString(R.string.video_no_heart_text), 0);
        }
    }

    //스페셜 요청.
    private void TollFreeConnect(final UserInfo p_userInfo){

        // Users with UserId at most 1000 are refused at once, with no server call. For others the
        // call starts only when the server's index is exactly 1.
        if(p_userInfo.UserId <= 1000){
            Toast.makeText(getActivity(),getString(R.string.video_refusal),Toast.LENGTH_LONG).show();
        }else{
            m_app.getWeb().getUserTollFree(getActivity(), p_userInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
                    if(w_result.videoIndex == 1){
                        Intent intent = new Intent(getActivity(), VideoTollFreeActivity.class);
                        intent.putExtra("user", p_userInfo);
                        intent.putExtra("SendCall", true);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getActivity(),getString(R.string.video_refusal),Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The message is sent and stored only when UserId is above 910; otherwise nothing is sent.
     * m_SendMsg is cleared either way, so a text is not reused by a later confirmation.
     */
    private void sendMsg(boolean p_isHeart){
        if(m_UserInfo.UserId>910) {
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgText(m_UserInfo, m_SendMsg, w_Time);
            m_app.getDbManager().addMessage(m_UserInfo.UserId, m_SendMsg, w_Time, 1, 0,0);
            if(p_isHeart){
                m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, m_SendMsg, false, m_UserInfo.VipLevel, w_Time);
            }else{
                m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, m_SendMsg, false, m_UserInfo.VipLevel);
            }
        }
        m_SendMsg="";
    }

    private void SendMsgHeart(final int p_Index){
        // The server's reply gives the new heart balance, which is saved to the current user
        // before the paid action goes on. If the call fails, the action does not run and m_SendMsg
        // keeps its text.
        m_app.getWeb().setMsgHeartTime(getActivity(), m_app.getMe().UserId, 2, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;
                m_app.getMe().Heart = w_result.UserHeart;
                m_app.getMe().save(getActivity());

                // p_Index comes from onDialogYes and only takes the two negative codes here, so it
                // resumes either the pending text message or the friend add.
                switch (p_Index){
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
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 comes back from WritingActivity after a post is written, and the list is rebuilt
        // from offset 0.
        if(requestCode == 101&&resultCode == Activity.RESULT_OK){
            m_arrWritingInfo.clear();
            arrListMake(0, true);
        }else if(requestCode == 102 &&resultCode == Activity.RESULT_OK){
            m_mainActivity.FragMain(false);
            if (m_app.getMe().Heart == 0) {
                //하트가 없을때.
                m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.video_no_heart_title), getString(R.string.video_no_heart_text), 0);
            }
        }
    }

    //textMsg
    private String m_SendMsg = "";

    @Override
    public void onMsg_Send(String p_SendMsg) {
        // An empty text only shows a toast. Other text follows the same VIP and heart-time gate as
        // a friend request, with SENDMSG_MSG_TEXT as the dialog code.
        if("".equals(p_SendMsg)){
            Toast.makeText(getActivity(), getString(R.string.msg_send_notmsg), Toast.LENGTH_LONG).show();
        }else {
            m_SendMsg = p_SendMsg;
            if(m_app.getMe().VipLevel <= 0 && !m_app.getDbManager().isMsgHeartTime(m_UserInfo.UserId)){
                //하트 비용 필요
                if(m_app.getMe().Heart>=m_MsgHeart){
                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_send), String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_TEXT);
                }else{
                    //하트 충전 권유
                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_heart), String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart), 0);
                }
            }else{
                sendMsg(false);
            }
        }
    }


    @Override
    public void onDialogYes(int p_data) {
        // For example, onProfileDelete_Click(57) shows the dialog with 57, and yes calls
        // deletePost(57). The value 0 and the two negative codes are checked first, so no post
        // number equal to them can be deleted this way.
        if(p_data == 0){
            m_mainActivity.FragShop();
        }else if(p_data!=SENDMSG_MSG_TEXT&&p_data!=SENDMSG_MSG_FRIEND){
            deletePost(p_data);
        }else{
            SendMsgHeart(p_data);
        }
    }

    @Override
    public void onDialogNo(int p_data) {
    }

    @Override
    public void onProfileEdit_Click() {
        m_mainActivity.FragProfileEdit();
    }

    @Override
    public void onProfileWrite_Click() {
        Intent intent = new Intent(getActivity(), WritingActivity.class);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onProfileMsg_Click() {
        m_MsgInputDialogFragment.show(getFragmentManager(), m_UserInfo);
    }

    @Override
    public void onProfileFriend_Click() {
        //친구추가요청
        if(m_UserInfo.UserId > 910){
            addreFriend();
        }
    }

    @Override
    public void onProfileBlock_Click() {
        if(m_UserInfo.UserId > 910){
            addBlock();
        }
    }

    @Override
    public void onProfileVideo_Click() {
        // Check records which call to start after the permission reply: 0 for video, 1 for
        // toll-free. The permission check is skipped below Android M.
        Check = 0;
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            if(!func_PermissionCheck()){
                // Requests only the permissions that func_PermissionCheck found missing, with
                // request code 1, which onRequestPermissionsResult matches.
                requestPermissions(w_RequestPermission, 1);
            }else{
                videoConnect(m_UserInfo);
            }
        }else{
            videoConnect(m_UserInfo);
        }
    }

    @Override
    public void onProfileVideoTollFree_Click() {
        Check = 1;
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            if(!func_PermissionCheck()){
                requestPermissions(w_RequestPermission, 1);
            }else{
                TollFreeConnect(m_UserInfo);
            }
        }else {
            TollFreeConnect(m_UserInfo);
        }
    }

    @Override
    public void onProfileContent_Click(WritingInfo p_WritingInfo, int position) {

        // The adapter's position is one ahead of m_arrWritingInfo, so position - 1 picks the post.
        // A Status of 8 blocks opening or recommending it and shows the approval toast.
        if (m_arrWritingInfo.get(position -1).Status == 8){
            Toast.makeText(getActivity(), R.string.image_approval, Toast.LENGTH_LONG).show();
        }else{
            m_mainActivity.FragProfilePostRead(p_WritingInfo, true);
        }

    }

    @Override
    public void onProfileRecommend_Click(final int p_writingNo, int position) {

        if (m_arrWritingInfo.get(position -1).Status == 8){
            Toast.makeText(getActivity(), R.string.image_approval, Toast.LENGTH_LONG).show();
        }else{
            recommendPost(p_writingNo);
        }
    }

    @Override
    public void onProfileDelete_Click(final int p_writingNo) {
        m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.profile_wr_delete), getString(R.string.profile_wr_delete_qa), p_writingNo);
    }

    @Override
    public void onProfileAdd() {
        // Loads the next page like pull-up does, using the current post count as offset, but shows
        // the network dialog.
        int addNum = m_arrWritingInfo.size();
        arrListMake(addNum, true);
    }

    @Override
    public void onProfileLike_Click(UserInfo p_UserInfo) {
        onUserLike(p_UserInfo);
    }

    /**
     * A single message type is used: every message, whatever its content, reloads the heart cost,
     * redraws the list and ends the pull-to-refresh. The no-argument Handler runs on the looper of
     * the thread that creates the fragment.
     */
    private Handler lodingHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            checkMsgHeart();
            m_ProfileAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
        }
    };


    /**
     * Written by each func_PermissionCheck call and read by requestPermissions, so it always holds
     * the result of the latest check.
     */
    String[] w_RequestPermission;
    int Check = 0;
    //카메라 권한 및 마이크 권한 확인
    public boolean func_PermissionCheck(){
        boolean isCheck = true;
        String[] w_Permissions  = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<String> w_ListPermission = new ArrayList<String>();
        for(int i = 0; w_Permissions.length > i; i++){
            if(ContextCompat.checkSelfPermission(getActivity(), w_Permissions[i]) != PackageManager.PERMISSION_GRANTED ) {
                // 권한 없음
                isCheck = false;
                w_ListPermission.add(w_Permissions[i]);
            }
        }

        w_RequestPermission = w_ListPermission.toArray(new String[w_ListPermission.size()]);
        return isCheck;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The pending call starts only if every returned result is granted. A single denial or an
        // empty result does nothing and shows no message, so the user must tap again.
        if(requestCode == 1 && grantResults.length > 0) {

            boolean isCheck = true;
            for( int i= 0; grantResults.length >i; i++ ) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //grantResults 로 권한 승인 확인 PERMISSION_GRANTED = 승인 ,  PERMISSION_DENIED = 거부
                    isCheck = false;
                    break;
                }
            }
            
            if(isCheck) {
                if(Check == 1){
                    TollFreeConnect(m_UserInfo);
                }else{
                    videoConnect(m_UserInfo);
                }

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
