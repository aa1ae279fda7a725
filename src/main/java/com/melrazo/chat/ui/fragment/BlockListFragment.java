/*
 * Shows the current user's block list in a pull-to-refresh grid. init wires an adapter to the
 * shared arrUserInfo list, and arrListMake fetches entries from the web layer and appends them to
 * it. Every response path posts to lodingHandler, which redraws the grid, ends the pull animation
 * and scrolls to m_NewPosition when onList_Add has set it. Pulling down clears the list and
 * reloads from 0, and tapping an entry opens its profile through MainActivity.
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

public class BlockListFragment extends Fragment implements GVMainAdapter.OnGVMainListener {

    private String TAG = "BlockListFragment";
    private MainActivity m_mainActivity = null;
    private ApplicationSetting m_app;
    private PullToRefreshGridView ptrGridView;
    private GridView gvFriend;
    private GVMainAdapter gvMainAdapter;
    private ArrayList<UserInfo> arrUserInfo;
    private int m_NewPosition = 0;


    public static BlockListFragment newInstance() {
        BlockListFragment fragment = new BlockListFragment();
        return fragment;
    }

    public BlockListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set here because onCreateView, which runs after onCreate, calls arrListMake, and that
        // needs m_app.getWeb() and m_app.getMe().
        m_app = ((ApplicationSetting) getActivity().getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View w_view = inflater.inflate(R.layout.fragment_friend, container, false);
        init(w_view);

        return w_view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept because init, which runs later in onCreateView, gives it to the
        // adapter and to the empty-view TextView.
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void init(View p_view) {
        arrUserInfo = new ArrayList<>();
        gvMainAdapter = new GVMainAdapter(m_mainActivity, arrUserInfo, this);
        ptrGridView = (PullToRefreshGridView) p_view.findViewById(R.id.gv_friend);
        gvFriend = ptrGridView.getRefreshableView();

        // The first load starts at 0 and passes true as the dialog flag, unlike a pull-down
        // reload.
        arrListMake(0, true);

        ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Clears any pending scroll target so the handler stays at the top after a full
                // reload.
                m_NewPosition = 0;
                arrUserInfo.clear();
                gvMainAdapter.no = 29;
                arrListMake(0, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Fetches nothing. It only posts to the handler, which ends the pull-up animation,
                // so more rows come only through onList_Add.
                lodingHandler.sendEmptyMessage(0);
            }
        });

        TextView tv = new TextView(m_mainActivity);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.list_err_no_member));
        ptrGridView.setEmptyView(tv);

        gvFriend.setAdapter(gvMainAdapter);


    }

    /**
     * p_sort is 0 for a fresh load or the current list size when onList_Add asks for more. Results
     * are appended to arrUserInfo, not replacing it.
     */
    public void arrListMake(final int p_sort, final boolean p_NetworDialog) {
        m_app.getWeb().getBlockList(getActivity(), m_app.getMe().UserId, p_sort, p_NetworDialog, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserList w_result = (Net.UserList) p_result;

                // An empty page adds nothing, but the handler is still signalled so the refresh
                // indicator stops.
                if (w_result.Users.size() > 0) {

                    arrUserInfo.addAll(w_result.Users);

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
                lodingHandler.sendEmptyMessage(0);

                // The error text is looked up as a string resource name. A found id (non-zero)
                // shows the localized text, and otherwise the raw server message is shown.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();


            }
        });
    }


    @Override
    public void onList_Click(UserInfo p_userInfo) {

        m_mainActivity.FragProfile(p_userInfo, true);

    }

    /**
     * Created as a field, so it is bound to the thread that builds the fragment. UI updates from
     * network callbacks go through it.
     */
    private Handler lodingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            gvMainAdapter.notifyDataSetChanged();
            ptrGridView.onRefreshComplete();
            if(m_NewPosition > 0) {
                gvFriend.smoothScrollToPosition(m_NewPosition);
            }
            // Reset after use so a later refresh does not scroll to a stale position.
            m_NewPosition = 0;
        }
    };

    @Override
    public void onList_Add() {
        // Recorded before the request. With 30 users loaded, the fetch starts at 30 and the
        // handler then scrolls to row 30, the first new entry.
        m_NewPosition = arrUserInfo.size();
        arrListMake(m_NewPosition, true);
    }
}
