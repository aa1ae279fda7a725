/*
 * Shows a searchable, pageable directory of members as either a list or a grid, plus a separate
 * "today" matching grid, and turns taps on members into profile views, video calls, messages and
 * friend changes. Filter spinners and pull-to-refresh gestures call arrListMake, which fetches a
 * page from the server, appends it to MainActivity.m_ArrayUserInfo and signals lodingHandler to
 * refresh the view. Actions that cost hearts go through a Yes/No dialog whose integer code comes
 * back to onDialogYes, which charges the hearts with SendMsgHeart before finishing the pending
 * message or friend request. The member being acted on is held in m_UserInfo between these
 * asynchronous steps, and scroll positions are stored on the activity so a recreated fragment can
 * restore them.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.GVMainAdapter;
import com.melrazo.chat.adapter.GVTodayAdapter;
import com.melrazo.chat.adapter.LVMainAdapter;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.ImageViewActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoAiConnectActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.VideoTollFreeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the listener for both main adapters, the today adapter and the profile, Yes/No and
 * message-input dialogs, so every user action in the screen's views and dialogs comes back through
 * one of these callbacks.
 */
public class MainFragment extends Fragment implements GVMainAdapter.OnGVMainListener, LVMainAdapter.OnLVMainListener, ProfileDialogFragment.OnDialogProfileListener, YorNDialogFragment.OnDialogYorNInputListener, GVTodayAdapter.OnGVTodayListener, MsgInputDialogFragment.OnDialogMsgInputListener {

    /**
     * Set in onAttach; most methods reach the shared member list and the saved scroll positions
     * through it, so they must not run before attach.
     */
    private MainActivity m_mainActivity = null;private ApplicationSetting m_app;
    private static String TAG = "MainFragment";
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Member targeted by the pending message or friend action; it is set before a dialog opens and
     * read when the confirmation returns, and addFriend clears it to null once its request
     * finishes.
     */
    private UserInfo m_UserInfo;private final static int SENDMSG_MSG_TEXT = -1;private final static int SENDMSG_MSG_FRIEND = 1;
    /**
     * Loaded from the "UserInfo" preferences in init; 1 selects the grid view and any other value
     * selects the list view, and each branch below touches only that mode's widgets.
     */
    private int m_ListSelect = 0;
    /**
     * Friend state of m_UserInfo as read from the local database; addreFriend removes the friend
     * when it is above 0 and adds one otherwise.
     */
    private int isFriend = 0;
    /**
     * Heart cost of a paid action, fetched from the server on every resume; until that reply
     * arrives it keeps its previous value, 0 on first use.
     */
    private int m_MsgHeart;

    private GridView gvMain;
    private GVMainAdapter gvMainAdapter;
    private ListView m_ListView;
    private LVMainAdapter lvMainAdapter;
    private GridView gvToday;
    private GVTodayAdapter gvTodayAdapter;
    private Spinner spnSex;
    private Spinner spnLocal;
    private Spinner spnNew;

    private ProfileDialogFragment m_ProfileDialogFragment;
    private YorNDialogFragment m_YorNDialogFragment;
    private MsgInputDialogFragment m_MsgInputDialogFragment;

    /**
     * Backing list of the today grid; it is only appended to, so repeated today loads accumulate
     * entries.
     */
    private ArrayList<UserInfo> arrUserInfo;
    /**
     * Static, so the search term from newInstance applies to every instance until a failed member
     * load resets it to an empty string.
     */
    private static String m_Search = "";
    private boolean startFirst = false;
    /**
     * Index to scroll to after the next load completes; 0 means no scroll, and lodingHandler
     * resets it after each load.
     */
    private int m_NewPosition = 0;
    /**
     * Passed to getUserList on every member load; nothing in this class changes it from 0.
     */
    private int m_show = 0;

    private PullToRefreshListView mPullRefreshListView;
    private PullToRefreshGridView ptrGridView;
    private PullToRefreshGridView ptrGridView_d;

    /**
     * Stores the search term in the static field rather than in fragment arguments, so the value
     * lives outside the new instance.
     */
    public static MainFragment newInstance(String p_Search) {
        m_Search = p_Search;
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    public MainFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the activity before super.onCreate; this works because onAttach has already run
        // and the activity is available.
        m_app = (ApplicationSetting)getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        mPreferences=PreferenceManager.getDefaultSharedPreferences(getContext());
        editor=mPreferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_main, container, false);
        init(w_view);
        return w_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-fetches the heart cost each time the screen returns, so a later comparison against
        // Heart uses a current price.
        checkMsgHeart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The main list's (or grid's) position and the today grid's position are kept apart.
        if(m_ListSelect==1) m_mainActivity.m_ArrayUserInfoPosition=gvMain.getFirstVisiblePosition();
        else m_mainActivity.m_ArrayUserInfoPosition=m_ListView.getFirstVisiblePosition();
        m_mainActivity.m_ArrayMatchingPosition = gvToday.getFirstVisiblePosition();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host is always MainActivity; any other host throws
        // ClassCastException here.
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds only the views for the active mode, so gvMain, gvMainAdapter or m_ListView,
     * lvMainAdapter stay null in the other mode, and methods that branch on m_ListSelect depend on
     * this.
     */
    private void init(View p_view) {

        // Mode 0 is kept if the preference file has no "ListSelect" entry.
        SharedPreferences w_sp = m_mainActivity.getSharedPreferences("UserInfo", 0);
        if (w_sp != null)
        {
            m_ListSelect = w_sp.getInt("ListSelect", 0);
        }

        ptrGridView = (PullToRefreshGridView) p_view.findViewById(R.id.gv_main);

        mPullRefreshListView = (PullToRefreshListView) p_view.findViewById(R.id.lv_main);

        arrUserInfo = new ArrayList<>();

        // The two modes differ only in widget types: pulling down clears the list and reloads from
        // the first page, and pulling up keeps the list and loads the next page.
        if(m_ListSelect==1){
            ptrGridView.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.GONE);
            gvMainAdapter = new GVMainAdapter(m_mainActivity, m_mainActivity.m_ArrayUserInfo, this);
            gvMain = ptrGridView.getRefreshableView();
            ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                    // A zero position tells lodingHandler not to scroll, and a cleared list makes
                    // arrListMake send the "0" cursor for the first page.
                    m_NewPosition = 0;
                    m_mainActivity.m_ArrayUserInfo.clear();
                    // Resets the adapter's no field to 29, the same value the spinner handlers set
                    // before a fresh load.
                    gvMainAdapter.no = 29;
                    arrListMake(false);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                    // Remembers where the new page starts, so after loading the view scrolls to
                    // the first new item; for example, 30 loaded members give position 30.
                    m_NewPosition = m_mainActivity.m_ArrayUserInfo.size();
                    arrListMake(false);
                }
            });

        }else{
            ptrGridView.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
            lvMainAdapter = new LVMainAdapter(m_mainActivity, m_mainActivity.m_ArrayUserInfo, this);
            m_ListView = mPullRefreshListView.getRefreshableView();
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    m_NewPosition = 0;
                    m_mainActivity.m_ArrayUserInfo.clear();
                    lvMainAdapter.no=29;
                    arrListMake(false);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    m_NewPosition = m_mainActivity.m_ArrayUserInfo.size();
                    arrListMake(false);
                }
            });
        }
        // The today adapter reads the same ArrayList that arrListMake_today fills, so appending to
        // arrUserInfo and notifying the adapter is enough to show new entries.
        gvTodayAdapter = new GVTodayAdapter(m_mainActivity, arrUserInfo, this);
        // The fetch starts before gvToday and ptrGridView_d are assigned; this works only because
        // the reply arrives later through a callback.
        arrListMake_today("0",true);

        ptrGridView_d = (PullToRefreshGridView) p_view.findViewById(R.id.gv_day);
        gvToday = ptrGridView_d.getRefreshableView();

        spnSex = (Spinner) p_view.findViewById(R.id.spinner_sex);
        spnLocal = (Spinner) p_view.findViewById(R.id.spinner_local);
        spnNew = (Spinner) p_view.findViewById(R.id.spinner_new);
        spnSetting();

        // Shown in place of the list or grid when the adapter has no rows.
        TextView tv = new TextView(m_mainActivity);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.list_err_no_member));

        if(m_ListSelect==1){
            ptrGridView.setEmptyView(tv);
            gvMain.setAdapter(gvMainAdapter);
            // Clamps a saved position taken from an earlier, longer list; for example, position 40
            // with only 30 members loaded falls back to 0.
            if(m_mainActivity.m_ArrayUserInfoPosition > m_mainActivity.m_ArrayUserInfo.size()){
                m_mainActivity.m_ArrayUserInfoPosition = 0;
            }
            gvMain.setSelection(m_mainActivity.m_ArrayUserInfoPosition);
        }else{
            mPullRefreshListView.setEmptyView(tv);
            m_ListView.setAdapter(lvMainAdapter);
            if(m_mainActivity.m_ArrayUserInfoPosition > m_mainActivity.m_ArrayUserInfo.size()){
                m_mainActivity.m_ArrayUserInfoPosition = 0;
            }
            m_ListView.setSelection(m_mainActivity.m_ArrayUserInfoPosition);
        }
        gvToday.setAdapter(gvTodayAdapter);

        // All three dialogs are created once and reused, with this fragment as their listener;
        // making them non-cancelable means they close only through their own buttons.
        m_ProfileDialogFragment = ProfileDialogFragment.newInstance(this);
        m_ProfileDialogFragment.setCancelable(false);

        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);

        m_MsgInputDialogFragment = MsgInputDialogFragment.newInstance(this);
        m_MsgInputDialogFragment.setCancelable(false);

        // Show the profile image prompt at most once per day
        long time=System.currentTimeMillis();
        // Only the day of the month is stored and compared, not the full date.
        SimpleDateFormat dayTime = new SimpleDateFormat("dd");
        String str=dayTime.format(new Date(time));
        try {
            // A missing "date" makes getString return null and the equals call throw, so the catch
            // below applies the same reset on first run.
            if(!mPreferences.getString("date",null).equals(str)){
                editor.putString("key", "2");
                editor.commit();
            }
        }catch (Exception e){
            editor.putString("key", "2");
            editor.commit();
        }
        // Key "2" marks the prompt as due and key "1" marks it as done for the stored day; both
        // the try and the catch write the key before this line, so it is never null here.
        if (!mPreferences.getString("key",null).equals("1")) {
            // The prompt appears only when the user has no profile image; null, a single space and
            // an empty string all count as none.
            if(m_app.getMe().ImageUrl==null||" ".equals(m_app.getMe().ImageUrl)||m_app.getMe().ImageUrl.isEmpty()){
                if(m_app.getMe().Sex==1){
                    // Codes 101 and 100 both lead to the profile editor through onDialogYes; only
                    // the message text differs, chosen by Sex.
                    openDialog(getString(R.string.video_chat_popup_title),getString(R.string.video_chat_popup_txtf),101);
                }else {
                    openDialog(getString(R.string.video_chat_popup_title),getString(R.string.video_chat_popup_txtm),100);
                }
            }
            // The prompt is marked as done even when no dialog was needed, so the image check runs
            // at most once per stored day.
            editor.putString("key", "1");
            editor.putString("date", str);
            editor.commit();
        }
    }

    /**
     * Fills the three filter spinners and restores their positions from application-wide sort
     * state, so the filters survive when the fragment is recreated.
     */
    public void spnSetting() {

        // Cleared first so that the selection events caused by the setSelection calls below are
        // not treated as user changes by the sex and local listeners.
        startFirst = false;
        ArrayList<String> arrSex = new ArrayList<>();
        arrSex.add(getString(R.string.main_spn_sex_all));
        arrSex.add(getString(R.string.main_spn_sex_male));
        arrSex.add(getString(R.string.main_spn_sex_female));
        ArrayAdapter<String> arrAdpSex = new ArrayAdapter<>(m_mainActivity, R.layout.spinner_mainfrg_item, arrSex);
        arrAdpSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSex.setAdapter(arrAdpSex);

        // Sex, local and sort selections use the same index order as the lists built here, and
        // arrListMake writes the positions back into these fields.
        spnSex.setSelection(m_app.sortSex);

        ArrayList<String> arrLocal = new ArrayList<>();
        arrLocal.add(getString(R.string.main_spn_local_world));
        arrLocal.add(getString(R.string.main_spn_local_asia));
        arrLocal.add(getString(R.string.main_spn_local_namerica));
        arrLocal.add(getString(R.string.main_spn_local_samerica));
        arrLocal.add(getString(R.string.main_spn_local_europe));
        arrLocal.add(getString(R.string.main_spn_local_oceania));
        arrLocal.add(getString(R.string.main_spn_local_africa));
        ArrayAdapter<String> arrAdpLocal = new ArrayAdapter<>(m_mainActivity, R.layout.spinner_mainfrg_item, arrLocal);
        arrAdpLocal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLocal.setAdapter(arrAdpLocal);

        // The region filter starts from the user's own region, not from the last saved sortLocal,
        // and sortLocal is overwritten to match.
        spnLocal.setSelection(m_app.getMe().Local);
        m_app.sortLocal = m_app.getMe().Local;

        ArrayList<String> arrNew = new ArrayList<>();
        arrNew.add(getString(R.string.main_spn_sort_visitor));
        arrNew.add(getString(R.string.main_spn_sort_member));
        arrNew.add(getString(R.string.main_spn_sort_rank));
        ArrayAdapter<String> arrAdpNew = new ArrayAdapter<>(m_mainActivity, R.layout.spinner_mainfrg_item, arrNew);
        arrAdpNew.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnNew.setAdapter(arrAdpNew);

        spnNew.setSelection(m_app.sortSorting);

        spnSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A sex change after setup discards the loaded members and loads the first page
                // again, with the scroll reset to the top.
                if (startFirst) {
                    m_mainActivity.m_ArrayUserInfo.clear();
                    if(m_ListSelect==1)ptrGridView.setTop(0);
                    else mPullRefreshListView.setTop(0);
                    if (lvMainAdapter != null) lvMainAdapter.no=29;
                    arrListMake(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnLocal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (startFirst) {
                    m_mainActivity.m_ArrayUserInfo.clear();
                    if(m_ListSelect==1)ptrGridView.setTop(0);
                    else mPullRefreshListView.setTop(0);
                    if (lvMainAdapter != null) lvMainAdapter.no=29;
                    arrListMake(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnNew.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Loads whenever the member list is empty, even during setup, which is how the
                // first page is loaded; after that only real changes reload.
                if (m_mainActivity.m_ArrayUserInfo.size()==0||startFirst) {
                    m_mainActivity.m_ArrayUserInfo.clear();
                    if(m_ListSelect==1)ptrGridView.setTop(0);
                    else mPullRefreshListView.setTop(0);
                    if (lvMainAdapter != null) lvMainAdapter.no=29;
                    arrListMake(true);
                }
                // The first event from this spinner turns on reloading for all three listeners;
                // the events before it are ignored by the sex and local listeners.
                startFirst = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The reply only updates m_MsgHeart, and the paid-action checks read that field, so a delayed
     * or failed reply leaves the old price in use.
     */
    private void checkMsgHeart() {

        m_app.getWeb().getMsgHeart(getActivity(),
            new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;

                    // Takes the heart cost from the reply's UserHeart field; SendMsgHeart reads
                    // the same field from its reply as the user's new balance.
                    m_MsgHeart = w_result.UserHeart;
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    // The server's error text is tried as the name of a string resource;
                    // getIdentifier returns 0 when no resource matches, and then the raw text is
                    // shown.
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Charges the heart cost on the server, then finishes the action that was waiting for the
     * charge; p_Index is one of the SENDMSG_ codes passed through the Yes/No dialog.
     */
    private void SendMsgHeart(final int p_Index) {

        // The reply carries the balance after the charge, which replaces the local Heart value and
        // is saved.
        m_app.getWeb().setMsgHeartTime(getActivity(), m_app.getMe().UserId, 2,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;

                        m_app.getMe().Heart = w_result.UserHeart;
                        m_app.getMe().save(getActivity());

                        // Passing true tells sendMsg or addFriend that the charge was paid, so the
                        // conversation is stored through the heart-time variant.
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
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Requires m_UserInfo to be set beforehand; the server call runs first and all local
     * bookkeeping happens in the success callback.
     */
    private void addFriend(final boolean p_isHeart) {

        m_app.getWeb().addFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.IsCheckFriend w_result = (Net.IsCheckFriend)p_result;

                        // Stores the friend flag returned by the server, so the local database
                        // matches the server's view.
                        m_app.getDbManager().addFriendUser(m_UserInfo.UserId, w_result.isFriend);

                        long w_Time = System.currentTimeMillis();
                        m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#add#", w_Time);

                        // Clears a pending friend-request counter for this user, but only when one
                        // exists.
                        if(m_app.getDbManager().getFriendAddMsg(m_UserInfo.UserId) > 0){
                            m_app.getDbManager().setFriendAddMsg(m_UserInfo.UserId);
                        }

                        String w_SendMsg = getString(R.string.msguser_friend);
                        m_app.getDbManager().addMessage(m_UserInfo.UserId, w_SendMsg, w_Time, 1, 0, 0);

                        // A paid add also records the time into addMsgUserHeartTime, which is what
                        // isMsgHeartTime later checks to skip charging this user again.
                        if(p_isHeart){
                            m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_SendMsg, false, m_UserInfo.VipLevel, w_Time);
                        }else{
                            m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_SendMsg, false, m_UserInfo.VipLevel);
                        }

                        Toast.makeText(getActivity(), getString(R.string.friend_add), Toast.LENGTH_LONG).show();
                        if (lvMainAdapter != null) {
                            lvMainAdapter.addFriend_img(m_UserInfo);
                        }
                        // Cleared on both success and failure, so another action must set
                        // m_UserInfo again before running.
                        m_UserInfo = null;
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                        m_UserInfo = null;
                    }
                });

    }

    /**
     * Toggles friendship for m_UserInfo: it removes an existing friend at once, and otherwise it
     * runs the same paid-or-free check that messages use.
     */
    private void addreFriend() {
        // isFriend is read from the database by onListLVFriend_Click just before this call.
        if (isFriend > 0) {
            m_app.getWeb().removeFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId,
                    new Net.OnResponseListener() {
                        @Override
                        public void onSuccess(Net.ResponseResult p_result) {
                            isFriend = 0;
                            m_app.getDbManager().removeFriendUser(m_UserInfo.UserId);

                            long w_Time = System.currentTimeMillis();
                            m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#remove#", w_Time);
                            lodingHandler.sendEmptyMessage(0);
                            Toast.makeText(getActivity(), getString(R.string.friend_remove), Toast.LENGTH_LONG).show();
                            lvMainAdapter.addFriend_img(m_UserInfo);
                        }

                        @Override
                        public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                            int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                            Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                        }
                    });

        } else {
            // VIP users and users already charged for this member add the friend for free.
            if (m_app.getMe().VipLevel > 0 || m_app.getDbManager().isMsgHeartTime(m_UserInfo.UserId)){
                addFriend(false);
            }else{
                // With enough hearts the dialog asks to confirm the charge with code 1, which
                // onDialogYes sends on to SendMsgHeart; otherwise code 0 opens the shop.
                if (m_app.getMe().Heart >= m_MsgHeart){
                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_send), String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_FRIEND);
                }else{
                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_heart), String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart), 0);
                }
            }
        }

    }
    /**
     * Fetches matching members for the today grid and appends them to arrUserInfo; p_sort is the
     * paging cursor, and init passes "0".
     */
    public void arrListMake_today(String p_sort,final boolean p_NetworDialog) {

        // Asks for the other sex: a user with Sex 1 gets 0 and anyone else gets 1.
        int sex = 0;
        if (m_app.getMe().Sex==1) {
            sex = 0;
        }else{
            sex = 1;
        }

        m_app.getWeb().getMatchingList(getActivity(), m_app.getMe().UserId, m_app.sortSorting, p_sort, sex, true,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.UserList w_result = (Net.UserList) p_result;
                        if (w_result.Users.size() > 0) {
                            arrUserInfo.addAll(w_result.Users);
                            if (p_NetworDialog){
                                lodingHandler_today.sendEmptyMessage(0);
                            }else{
                                lodingHandler_today.sendEmptyMessage(0);
                            }
                        }else{
                            // The grid is hidden only when this load and all earlier ones returned
                            // nothing; an empty later page leaves the grid visible.
                            if (arrUserInfo.size() == 0) {
                                ptrGridView_d.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getActivity().getPackageName());
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Loads one page of members into MainActivity.m_ArrayUserInfo using the current spinner
     * filters; callers clear that list first to get the first page, or leave it to get the next
     * one.
     */
    public void arrListMake(final boolean p_NetworDialog) {

        String m_sort = "0";

        // Saving the positions here lets spnSetting restore them when the fragment is rebuilt.
        m_app.sortSex = spnSex.getSelectedItemPosition();
        m_app.sortLocal = spnLocal.getSelectedItemPosition();
        m_app.sortSorting = spnNew.getSelectedItemPosition();

        // With an empty list the cursor stays "0"; otherwise it comes from the last loaded member,
        // according to the sort order.
        if (m_mainActivity.m_ArrayUserInfo.size() > 0)
        {
            // Sort 0 pages by the last member's Login, sort 1 by the last member's UserId, and
            // sort 2 by offset; for example, with 45 members loaded under sort 2 the cursor is
            // "45".
            switch (spnNew.getSelectedItemPosition())
            {
                case 0:
                    m_sort = m_mainActivity.m_ArrayUserInfo.get(m_mainActivity.m_ArrayUserInfo.size() - 1).Login;
                    break;
                case 1:
                    m_sort = String.valueOf(m_mainActivity.m_ArrayUserInfo.get(m_mainActivity.m_ArrayUserInfo.size() - 1).UserId);
                    break;
                case 2:
                    m_sort = String.format("%d", m_mainActivity.m_ArrayUserInfo.size());
                    break;
            }
        }

        // Spinner position minus one gives the sex filter: "all" sends -1, male sends 0 and female
        // sends 1.
        m_app.getWeb().getUserList(getActivity(), m_app.getMe().UserId, m_app.sortSex - 1, m_app.sortLocal, m_app.sortSorting, m_sort, p_NetworDialog, m_Search, m_show,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.UserList w_result = (Net.UserList) p_result;
                        // An empty page adds nothing but still signals the handler, so the
                        // pull-to-refresh indicator completes and the adapter is notified.
                        if (w_result.Users.size() > 0) {
                            m_mainActivity.m_ArrayUserInfo.addAll(w_result.Users);
                            if (p_NetworDialog){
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
                        // After a failure the search term is dropped, so the next load is
                        // unfiltered; the handler is still signalled so the refresh indicator
                        // stops.
                        m_Search="";
                        lodingHandler.sendEmptyMessage(0);

                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();

                    }
                });
    }

    /**
     * Created on the thread that builds the fragment, which is the main thread, so the view
     * updates below run there.
     */
    private Handler lodingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(m_ListSelect==1){
                gvMainAdapter.notifyDataSetChanged();
                ptrGridView.onRefreshComplete();
            }else{
                lvMainAdapter.notifyDataSetChanged();
                mPullRefreshListView.onRefreshComplete();
            }

            // Scrolls only when a next page was requested; a first-page load leaves the view at
            // the top.
            if (m_NewPosition > 0){
                if(m_ListSelect==1){
                    gvMain.smoothScrollToPosition(m_NewPosition);
                }else{
                    m_ListView.smoothScrollToPosition(m_NewPosition);
                }
            }
            // Reset after each signal, so a stale position cannot cause a scroll after a later
            // first-page load.
            m_NewPosition = 0;
        }
    };

    /**
     * Refreshes the today grid and ends its pull indicator after arrListMake_today appends
     * results.
     */
    private Handler lodingHandler_today = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            gvTodayAdapter.notifyDataSetChanged();
            ptrGridView_d.onRefreshComplete();
        }
    };

    @Override
    public void onList_Click(UserInfo p_userInfo) {
        m_ProfileDialogFragment.show(p_userInfo, getFragmentManager());
    }

    @Override
    public void onList_Click_today(UserInfo p_userInfo) {
        m_ProfileDialogFragment.show(p_userInfo, getFragmentManager());
    }

    @Override
    public void onList_Add() {
        // Scrolls to the first new item once the next page arrives, as the pull-up gesture does.
        m_NewPosition = m_mainActivity.m_ArrayUserInfo.size();
        arrListMake(true);
    }

    @Override
    public void onList_Add_today() {

    }

    @Override
    public void onListLV_Click(UserInfo p_userInfo) {
        m_ProfileDialogFragment.show(p_userInfo, getFragmentManager());
    }

    @Override
    public void onListLV_Add() {
        m_NewPosition = m_mainActivity.m_ArrayUserInfo.size();
        arrListMake(true);
    }

    /**
     * Called by the message-input dialog, which onListLV_Msg_Click opens after setting m_UserInfo.
     */
    @Override
    public void onMsg_Send(String p_SendMsg) {

        // Only an exactly empty string is rejected; whitespace-only text is sent.
        if (("").equals(p_SendMsg)) {
            Toast.makeText(getContext(), getContext().getString(R.string.msg_send_notmsg), Toast.LENGTH_LONG).show();
        } else {
            m_SendMsg = p_SendMsg;
            // Holds the text in m_SendMsg so that sendMsg can still reach it after the
            // paid-confirmation round trip through the dialog and SendMsgHeart.
            if (m_app.getMe().VipLevel > 0 || m_app.getDbManager().isMsgHeartTime(m_UserInfo.UserId)){
                sendMsg(false);
            }else{
                if (m_app.getMe().Heart >= m_MsgHeart){
                    m_YorNDialogFragment.show(getFragmentManager(), getContext().getString(R.string.message_dlgtitle_send), String.format(getContext().getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_TEXT);
                }else{
                    m_YorNDialogFragment.show(getFragmentManager(), getContext().getString(R.string.message_dlgtitle_heart), String.format(getContext().getString(R.string.message_dlgmsg_heart), m_MsgHeart), 0);
                }
            }
        }
    }

    @Override
    public void onListLV_Profile_Click(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        m_ProfileDialogFragment.show(p_userInfo, getFragmentManager());
    }

    @Override
    public void onListLV_Video_Click(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        m_ProfileDialogFragment.show(p_userInfo, getFragmentManager());
    }

    @Override
    public void onListLV_Msg_Click(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        m_MsgInputDialogFragment.show(getFragmentManager(), p_userInfo);
    }

    /**
     * Only members with UserId above 910 go on to the friend toggle; for others the database read
     * happens but nothing else does.
     */
    @Override
    public void onListLVFriend_Click(UserInfo p_userInfo) {
        m_UserInfo = p_userInfo;
        isFriend = m_app.getDbManager().isFriendUser(m_UserInfo.UserId);
        if (m_UserInfo.UserId > 910) {
            addreFriend();
        }
    }

    /**
     * Drops the first seven characters of the URL before passing it on; a string shorter than
     * seven characters makes substring throw.
     */
    @Override
    public void onReadImage_Click(String p_ImageUrl) {
        String s = p_ImageUrl.substring(7);
        Intent i = new Intent(getActivity(), ImageViewActivity.class);
        i.putExtra("ImageURL", s);
        startActivity(i);
    }

    @Override
    public void onDP_Profile(UserInfo p_userInfo) {
        m_mainActivity.FragProfile(p_userInfo, true);
    }

    /**
     * Needs at least the callee's CallHeart in hearts; UserId 910 or below opens
     * VideoAiConnectActivity for a result, and anyone else opens VideoConnectActivity.
     */
    @Override
    public void onDP_Video(UserInfo p_userInfo) {
        if (m_app.getMe().Heart >= p_userInfo.CallHeart) {
            if (p_userInfo.UserId <= 910) {
                Intent intent = new Intent(getActivity(), VideoAiConnectActivity.class);
                intent.putExtra("user", p_userInfo);
                intent.putExtra("SendCall", true);
                // Request code 102 is handled in onActivityResult, which reloads the list and
                // checks the balance after the call.
                startActivityForResult(intent, 102);
            } else {
                Intent intent = new Intent(getActivity(), VideoConnectActivity.class);
                intent.putExtra("user", p_userInfo);
                intent.putExtra("SendCall", true);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
            // Code 0 makes the Yes button open the shop.
            m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.video_no_heart_title), getString(R.string.video_no_heart_text), 0);
        }
    }

    /**
     * Ids of 1000 or below are refused without a server call; above that, the server decides, and
     * only videoIndex 1 starts the free call.
     */
    @Override
    public void onDP_VideoTollFree(final UserInfo p_userInfo) {
        if (p_userInfo.UserId <= 1000) {
            Toast.makeText(getActivity(), getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
            return;
        }
        m_app.getWeb().getUserTollFree(getActivity(), p_userInfo.UserId,
            new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
                    if (w_result.videoIndex == 1) {
                        Intent intent = new Intent(getActivity(), VideoTollFreeActivity.class);
                        intent.putExtra("user", p_userInfo);
                        intent.putExtra("SendCall", true);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Pending message text, set by onMsg_Send and emptied at the end of sendMsg.
     */
    private String m_SendMsg = "";
    /**
     * Sends m_SendMsg over XMPP to m_UserInfo and logs it locally; p_isHeart chooses between the
     * heart-time and the plain conversation record.
     */
    private void sendMsg(boolean p_isHeart) {
        // For UserId 910 or below nothing is sent or stored, but the pending text is still cleared
        // below.
        if (m_UserInfo.UserId > 910) {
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
     * Sent straight from the profile dialog with no heart check or charge, unlike onMsg_Send.
     */
    @Override
    public void onDP_Message(final UserInfo p_userInfo, final String p_msg) {
        if (("").equals(p_msg)) {
            Toast.makeText(getActivity(), getString(R.string.msg_send_notmsg), Toast.LENGTH_LONG).show();
        } else {
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgText(p_userInfo, p_msg, w_Time);
            m_app.getDbManager().addMessage(p_userInfo.UserId, p_msg, w_Time, 1, 0, 0);
            m_app.getDbManager().addMsgUser(p_userInfo.UserId, p_userInfo.ImageUrl, p_userInfo.NickName, p_userInfo.Sex, w_Time, p_msg, false, p_userInfo.Vip);

            Toast.makeText(getActivity(), getString(R.string.msg_send_ok), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * p_isFriend comes from the profile dialog: true removes the friend, and false adds one
     * through the same free-or-paid path as addreFriend.
     */
    @Override
    public void onDP_Friend(final UserInfo p_userInfo, boolean p_isFriend) {
        if (p_isFriend) {
            m_app.getWeb().removeFriend(getActivity(), m_app.getMe().UserId, p_userInfo.UserId,
                    new Net.OnResponseListener() {
                        @Override
                        public void onSuccess(Net.ResponseResult p_result) {
                            m_app.getDbManager().removeFriendUser(p_userInfo.UserId);

                            long w_Time = System.currentTimeMillis();
                            m_app.getXmppEndPoint().sendMsgFriend(p_userInfo, "Friend#remove#", w_Time);

                            Toast.makeText(getActivity(), getString(R.string.friend_remove), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                            int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                            Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            // Must be set before addFriend or the dialog runs, because both read m_UserInfo
            // instead of the parameter.
            m_UserInfo = p_userInfo;
            if (m_app.getMe().VipLevel > 0 || m_app.getDbManager().isMsgHeartTime(p_userInfo.UserId)) {
                addFriend(false);
            } else {
                if (m_app.getMe().Heart >= m_MsgHeart) {
                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_send), String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_FRIEND);
                } else {
                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_heart), String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart), 0);
                }
            }
        }
    }

    /**
     * Only request 102, from the call screen, is handled; any other result is passed to super
     * only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    m_mainActivity.m_ArrayUserInfo.clear();
                    arrListMake(false);
                    // A call that used up all hearts is followed by the shop prompt, since code 0
                    // leads to FragShop.
                    if(m_app.getMe().Heart==0){
                        m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.video_no_heart_title), getString(R.string.video_no_heart_text), 0);
                    }
                    return;
                }
                break;
        }
    }


    /**
     * Routes confirmation codes: 0 opens the shop, 1 (friend) and -1 (message) charge hearts and
     * then finish the pending action, and 100 or 101 open the profile editor; any other code does
     * nothing.
     */
    @Override
    public void onDialogYes(int p_data) {
        if(p_data==0){
            m_mainActivity.FragShop();
        }else if(p_data==1){
            SendMsgHeart(p_data);
        }else if(p_data==100||p_data==101){
            m_mainActivity.FragProfileEdit();
        }else if(p_data==-1){
            SendMsgHeart(p_data);
        }
    }

    @Override
    public void onDialogNo(int p_data) {
    }

    /**
     * Reuses the single Yes/No dialog, so its p_data code must be one that onDialogYes handles.
     */
    private void openDialog(String p_Title, String p_Msg, int p_data){
        m_YorNDialogFragment.show(getFragmentManager(), p_Title, p_Msg, p_data);
    }
}
