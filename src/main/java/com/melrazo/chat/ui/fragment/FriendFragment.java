/*
 * Shows the signed-in user's friend list as a pull-to-refresh grid, loaded page by page through
 * the web client held by the application object. init builds an adapter over arrUserInfo and
 * requests the first page. arrListMake appends each response to that same list and posts to
 * lodingHandler, which refreshes the grid, ends the refresh indicator and scrolls to any pending
 * position. A pull-down clears the list and reloads from the start. The adapter's onList_Add
 * callback requests the next page, and onList_Click opens a profile in MainActivity.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.GVMainAdapter;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

/**
 * Registered as the adapter's listener in init, so grid taps and requests for more rows come back
 * here.
 */
public class FriendFragment extends Fragment implements GVMainAdapter.OnGVMainListener{

    private String TAG = FriendFragment.class.getSimpleName();

    private ApplicationSetting              m_app;

    private PullToRefreshGridView           ptrGridView;                        // 사용자 Grid View
    private GridView                        gvFriend;                           // 여기 친구 목록을 출력
    private ArrayList<UserInfo>             arrUserInfo;                        // 사용자 배열 정보
    private GVMainAdapter                   gvMainAdapter;

    /**
     * Set in onAttach; onCreateView runs after attach, so init can hand it to the adapter and the
     * empty-view TextView.
     */
    private MainActivity m_mainActivity = null;

    /**
     * Index to scroll to once the next load arrives; zero means no scroll, and the handler resets
     * it after every load.
     */
    private int                             m_NewPosition = 0;


    public static FriendFragment newInstance(){
        FriendFragment fragment = new FriendFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context must be ApplicationSetting, because it supplies both the web
        // client and the current user for every request.
        m_app = (ApplicationSetting)getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View w_view = inflater.inflate(R.layout.fragment_friend, container, false);
        init(w_view);
        return w_view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        m_mainActivity = (MainActivity)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     *  컨트롤 Initialize
     * @param p_view
     */
    private void init(final View p_view) {

        arrUserInfo                     = new ArrayList<>();
        gvMainAdapter                   = new GVMainAdapter(m_mainActivity, arrUserInfo, this);
        ptrGridView                     = (PullToRefreshGridView)p_view.findViewById(R.id.gv_friend);
        gvFriend                        = ptrGridView.getRefreshableView();

        // First page, starting at 0, shown with the network dialog.
        arrListMake(0, true);

        ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> picker) {
                // Resets the scroll target and empties the shared list before requesting from 0,
                // so the new page replaces the old rows instead of extending them.
                m_NewPosition = 0;
                arrUserInfo.clear();
                gvMainAdapter.no = 29;
                arrListMake(0, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> picker) {
                // Pull-up loads nothing and closes the indicator at once; paging is driven by
                // onList_Add instead.
                ptrGridView.onRefreshComplete();
            }
        });

        TextView tv = new TextView(m_mainActivity);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.list_err_no_member));
        // The grid shows this message whenever the adapter has no rows.
        ptrGridView.setEmptyView(tv);

        gvFriend.setAdapter(gvMainAdapter);
    }

    /**
     * Requests one page of friends for the current user; p_sort is forwarded as is, and callers
     * pass 0 for the start or the current list size for the next page. Results are only appended,
     * so a caller that wants a fresh list must clear arrUserInfo first.
     */
    public void arrListMake(int p_sort, final boolean p_NetworDialog) {
        m_app.getWeb().getFriendList(getActivity(), m_app.getMe().UserId, p_sort, p_NetworDialog, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {

                Net.UserList w_result = (Net.UserList)p_result;
                // An empty page adds nothing but still sends the message, so the refresh indicator
                // completes and the adapter is notified.
                if (w_result.Users.size() > 0) {
                    arrUserInfo.addAll(w_result.Users);
                    if (p_NetworDialog)
                        lodingHandler.sendEmptyMessage(0);
                    else
                        lodingHandler.sendEmptyMessage(0);
                } else {
                    lodingHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // 오류 메시지를 보여주고

                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                // The handler runs on failure too, so the refresh indicator still closes. The
                // error text is first tried as a string resource name, and getIdentifier returns 0
                // when no such resource exists, in which case the raw text is shown. For example,
                // a message matching a resource name shows that resource's localized string.
                lodingHandler.sendEmptyMessage(0);
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Created on the thread that constructs the fragment, so network callbacks route their UI
     * updates through that thread's looper; the content of the message is ignored.
     */
    private Handler lodingHandler = new Handler(){
        public void handleMessage(Message msg) {

            // 데이터 찾기가 완료되면 화면 표시과 갱신을 알려주고
            gvMainAdapter.notifyDataSetChanged();
            ptrGridView.onRefreshComplete();
            // Only a load started by onList_Add leaves a positive value here, so refreshes and the
            // first load keep the current scroll position.
            if (m_NewPosition > 0) {
                gvFriend.smoothScrollToPosition(m_NewPosition);
            }
            m_NewPosition = 0;
        }
    };

    /**
     * 사용자 클릭 이벤트
     * @param p_userInfo
     */
    @Override
    public void onList_Click(UserInfo p_userInfo) {
        m_mainActivity.FragProfile(p_userInfo, true);
    }

    /**
     * 다음 리스트
     */
    @Override
    public void onList_Add() {
        // Example: with 30 rows shown, the request uses 30, and once the page arrives the grid
        // scrolls to row 30, the first new one.
        m_NewPosition = arrUserInfo.size();
        arrListMake(m_NewPosition, true);
    }
}
