/*
 * Shows the community screen: a pull-to-refresh list of posts and a pager of categories, both
 * filled from the server through getPostList. The post list, the active tab (m_Select) and the
 * saved scroll position live on MainActivity and are shared with the list adapter, so they outlast
 * a rebuilt view. arrListMake sends each request, and its callback changes the shared list and
 * then messages lodingHandler, which notifies the adapter and ends the pull spinner. Adapter
 * callbacks (post click, profile click, load more) and pager clicks lead back into arrListMake or
 * into MainActivity navigation. onAttach must run before onCreateView, because init and every
 * handler use m_mainActivity.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.CommunityListAdapter;
import com.melrazo.chat.data.CommunityInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.WritingActivity;
import com.melrazo.chat.ui.adapter.PagerSelectAdapter;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 커뮤니티 화면.
 */
public class CommunityFragment extends Fragment implements CommunityListAdapter.OnCommunityListener, PagerSelectAdapter.OnPagerClickListener{
    private String TAG = "CommunityFragment";
    private ApplicationSetting m_app;                               //어플리케이션 클래스
    private MainActivity m_mainActivity = null;                           //메인액티비티
    private ImageLoader m_volleyImageLoader = null;                       //이미지 로더
    private CommunityListAdapter m_CommunityListAdapter;          //커뮤니티 아답타

    private ImageView m_btn_Friend;                                //친구의 게시글 보는 버튼
    private ImageView m_btn_Comment;                               //댓글에 대한 버튼
    private LinearLayout fab_ll_menu;
    private ImageView m_btn_menu;
    private ImageView m_com_add_btn;                               //게시글의 작성버튼
    private TextView m_txt_Friend;                                 //친구게시글 버튼 text
    private TextView m_txt_Comment;                                //코멘트 게시글 버튼 text

    private ListView m_ListView;                                          //게시글 리스트
    private PullToRefreshListView mPullRefreshListView; // Pull 하여 새로고침을 할 수 있는 커뮤니티 리스트
    //마켓
    private ViewPager m_Pager;
    private PagerSelectAdapter m_PagerSelectAdapter;
    /**
     * 0 while fab_ll_menu is hidden and 1 while it is shown; each tap on the menu button flips it.
     */
    int menu = 0;
    /**
     * Category sent with every post request. It starts at 2, is replaced in onCreateView by the
     * current user's Category, and later takes the pager's choices 0 to 12.
     */
    private int m_Category = 2;

    /**
     * 서버로 접속해서 게시글 정보를 가져온 후 핸들러를 통해서 메시지를 넘겨주고
     * 화면을 새로고침 하기 위한 핸들러
     */
    private Handler lodingHandler = new Handler() {
        // Any message triggers a refresh, since its content is never read. A Handler built without
        // a Looper binds to the looper of the thread that creates the fragment, so list updates
        // run on that thread.
        @Override
        public void handleMessage(Message msg) {
            // Notifying first lets the list show rows already added to the shared list.
            // onRefreshComplete then hides the pull spinner, and the same path runs after empty
            // and failed loads too.
            m_CommunityListAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
        }
    };

    public static CommunityFragment newInstance() {
        CommunityFragment fragment = new CommunityFragment();
        return fragment;
    }

    public CommunityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // By this point onAttach has run, so getActivity() is set. Its application context is cast
        // to ApplicationSetting, which supplies the image loader, the current user and the web
        // client used by every load.
        super.onCreate(savedInstanceState);
        // 어플리케이션 셋팅
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_community, container, false);
        // Reading the user's category before init means the pager adapter and the first request
        // both use it, not the default 2.
        m_Category = m_app.getMe().Category;

        init(w_view);
        return w_view;
    }

    //프레그 먼트가 포커스를 잃었을 경우 호출
    @Override
    public void onPause() {
        super.onPause();
    }

    //액티비티에 붙었을 경우 호출이 되고 보통 이때 액티비티를 참조한다
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the fragment's whole life, because the shared list, m_Select and
        // m_ArrayCommunityPosition are all reached through it. A host that is not a MainActivity
        // throws ClassCastException here.
        m_mainActivity = (MainActivity) activity;
    }

    //액티비티에서 포커스가 갔을 경우 호출
    @Override
    public void onResume() {
        super.onResume();
    }

    //액티비티에서 떨어진 경우 호출
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * 초기화
     */
    private void init(View p_view) {

        m_Pager = (ViewPager) p_view.findViewById(R.id.junggo_viewpager);

        // 커뮤니티의 아답타 등록
        m_CommunityListAdapter = new CommunityListAdapter(m_mainActivity, m_mainActivity.m_arrCommunityInfo, this);
        // Both adapters report back to this fragment. The list adapter is handed MainActivity's
        // post list, so every clear or addAll on m_arrCommunityInfo changes what it shows once it
        // is notified.
        m_PagerSelectAdapter = new PagerSelectAdapter(m_mainActivity,m_Category, this);

        m_btn_Friend = (ImageView) p_view.findViewById(R.id.cmu_lv_friend);
        m_btn_Comment = (ImageView) p_view.findViewById(R.id.cmu_lv_comment);
        m_com_add_btn = (ImageView) p_view.findViewById(R.id.com_add_btn);
        m_txt_Friend = (TextView) p_view.findViewById(R.id.cmu_txt_friend);
        m_txt_Comment = (TextView) p_view.findViewById(R.id.cmu_txt_comment);
        TextView w_txt_Info = (TextView) p_view.findViewById(R.id.cmu_txt_info);

            m_btn_menu = (ImageView) p_view.findViewById(R.id.com_btn_menu);
            fab_ll_menu = (LinearLayout) p_view.findViewById(R.id.fab_ll_menu);

        // 다국어 처리
        if ("ja".equals(Util.getThisLanguage(getActivity()))) {
            // Japanese text gets smaller sizes: 12 for both tab labels and 10 for the info line.
            // Other languages set 15 for the comment label and 12 for the info line.
            m_txt_Friend.setTextSize(12);
            m_txt_Comment.setTextSize(12);
            w_txt_Info.setTextSize(10);
        }
            else {
                m_txt_Comment.setTextSize(15);
                w_txt_Info.setTextSize(12);
            }

            mPullRefreshListView = (PullToRefreshListView) p_view.findViewById(R.id.cmu_lv_list);

            m_ListView = mPullRefreshListView.getRefreshableView();
            // The first load starts before the adapter is attached, and its rows appear when the
            // handler runs. It reuses MainActivity's m_Select, so a rebuilt view reloads the last
            // tab. With m_Select 0 the callback does not clear, and new rows are appended to
            // whatever the shared list still holds.
            arrListMake(0, m_mainActivity.m_Select, true);

            mPullRefreshListView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                        @Override
                        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                            // 해더에서 시작하는 리프래시 작업, 당겨서 새로고침일 땐 무조건 0 부터 불러온다
                            m_mainActivity.m_arrCommunityInfo.clear();
                            // The list is cleared before the request, so it stays empty until the
                            // response arrives. This is the only call in the class that passes
                            // false for the dialog flag.
                            arrListMake(0, m_mainActivity.m_Select, false);
                        }

                        // Pull-up does nothing. The only paged load in this class is
                        // onCommunityProfile_Add.
                        @Override
                        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        }
                    });

            // 탭 1번 버튼 리스너
            m_btn_Friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already active does nothing. Switching sets m_Select
                    // to 1 and loads from post 0, and because p_sort is 0 the callback clears the
                    // list before appending.
                    if (m_mainActivity.m_Select != 1) {
                        m_mainActivity.m_Select = 1;
                        Log.d("URL", "1");
                        arrListMake(0, m_mainActivity.m_Select, true);
                    }
                }
            });
            // 탭 2번 버튼 리스너
            m_btn_Comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as the first tab, with m_Select 2.
                    if (m_mainActivity.m_Select != 2) {
                        m_mainActivity.m_Select = 2;
                        arrListMake(0, m_mainActivity.m_Select, true);
                    }
                }
            });
            //게시글 작성 버튼 리스너
            m_com_add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    add_post();
                }
            });
        // 메뉴 버튼 리스너
        m_btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu == 0) {
                    fab_ll_menu.setVisibility(View.VISIBLE);
                    menu = 1;
                } else {
                    fab_ll_menu.setVisibility(View.INVISIBLE);
                    menu = 0;
                }
            }
        });

            m_ListView.setAdapter(m_CommunityListAdapter);

            m_Pager.setAdapter(m_PagerSelectAdapter);

            // 저장된 리스트 위치가 범위를 넘으면 처음으로 되돌린다
            if (m_mainActivity.m_ArrayCommunityPosition > m_mainActivity.m_arrCommunityInfo.size()) {
                m_mainActivity.m_ArrayCommunityPosition = 0;
            }
            // Example: a saved position of 35 with 30 posts is reset to 0 above, while a position
            // of 30 with 30 posts passes the check unchanged.
            m_ListView.setSelection(m_mainActivity.m_ArrayCommunityPosition);

    }

    /**
     * 선택된 탭에 따라서 각각 동작.
     */
    private void selectTab(boolean p_New) {
        // When p_New is false, only the tab backgrounds and label colours change. When p_New is
        // true, the shared list is also emptied and reloaded from post 0, for tab 1, tab 2 and any
        // other m_Select value alike.
        if (m_mainActivity.m_Select == 1) {
            m_btn_Friend.setBackgroundResource(R.drawable.cmu_tab_on);
            m_btn_Comment.setBackgroundResource(R.drawable.cmu_tab_off);
            m_txt_Friend.setTextColor(Color.parseColor("#000000"));
            m_txt_Comment.setTextColor(Color.parseColor("#ffffff"));
            if (p_New) {
                m_mainActivity.m_arrCommunityInfo.clear();


                arrListMake(0, m_mainActivity.m_Select, true);
            }
        } else if (m_mainActivity.m_Select == 2) {

            m_btn_Friend.setBackgroundResource(R.drawable.cmu_tab_off);
            m_btn_Comment.setBackgroundResource(R.drawable.cmu_tab_on);
            m_txt_Friend.setTextColor(Color.parseColor("#ffffff"));
            m_txt_Comment.setTextColor(Color.parseColor("#000000"));
            if (p_New) {
                m_mainActivity.m_arrCommunityInfo.clear();

                arrListMake(0, m_mainActivity.m_Select, true);
            }
        } else {
            // Any m_Select other than 1 or 2, such as the 0 set after an empty result, shows both
            // tabs as off with white labels.
            m_btn_Friend.setBackgroundResource(R.drawable.cmu_tab_off);
            m_btn_Comment.setBackgroundResource(R.drawable.cmu_tab_off);

            m_txt_Friend.setTextColor(Color.parseColor("#ffffff"));
            m_txt_Comment.setTextColor(Color.parseColor("#ffffff"));

            if (p_New) {
                m_mainActivity.m_arrCommunityInfo.clear();


                arrListMake(0, m_mainActivity.m_Select, true);
            }


        }
    }

    /**
     * 서버와 통신해서 게시글 정보를 가져온다.
     * p_sort : 이 게시글 번호부터 글 가져오기 (0 이면 처음부터)
     */
    public void arrListMake(int p_sort, int p_select, boolean p_NetworDialog) {
        // A load from the start (p_sort 0) resets the adapter's no field to 29 before the request
        // is sent. Paged loads leave that field as it is.
        if (p_sort == 0) m_CommunityListAdapter.no = 29;
        // The request carries the user's id, the tab, the starting post number, the dialog flag
        // and the current m_Category. The result arrives in the listener below, which reads
        // m_Select again rather than p_select.
        m_app.getWeb().getPostList(getActivity(), m_app.getMe().UserId, p_select, p_sort, p_NetworDialog, m_Category, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetPostListResult w_result = (Net.GetPostListResult) p_result;
                if (w_result.CommunityInfo.size() > 0) {

                    // For tabs 1 and 2 the shared list is cleared before appending a fresh load
                    // (p_sort 0); paged requests and other m_Select values keep and append.
                    if (p_sort == 0 && (m_mainActivity.m_Select == 1 || m_mainActivity.m_Select == 2)) {
                        m_mainActivity.m_arrCommunityInfo.clear();
                    }
                    m_mainActivity.m_arrCommunityInfo.addAll(w_result.CommunityInfo);
                    // Both branches send the same message, so the dialog flag affects only the
                    // request, not how the list is refreshed.
                    if (p_NetworDialog) {
                        lodingHandler.sendEmptyMessage(0);
                    }
                    else {
                        lodingHandler.sendEmptyMessage(0);
                    }
                }
                else {
                    // An empty result resets m_Select to 0, so the next tap on either tab passes
                    // its "!= current" check and reloads; the handler is signalled here so a
                    // pull-to-refresh spinner completes and the adapter sees the current list.
                    m_mainActivity.m_Select = 0;
                    lodingHandler.sendEmptyMessage(0);
                    Toast.makeText(getActivity(), getContext().getString(R.string.no_postting), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // The server error message is looked up as a string resource name in this package;
                // getIdentifier returns 0 when no such name exists, and the message itself is
                // then shown in the toast.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                // The handler is signalled on failure too, so the pull spinner stops and the
                // adapter redraws whatever the shared list holds.
                lodingHandler.sendEmptyMessage(0);
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void func_ChangeCategory(int p_category){
        // The request reads the field m_Category, so callers must set it before calling. The list
        // is cleared before the reload from post 0, and with m_Select 1 or 2 the callback clears
        // it once more before appending.
        m_PagerSelectAdapter.notifyDataSetChanged();
        m_mainActivity.m_arrCommunityInfo.clear();

        arrListMake(0, m_mainActivity.m_Select, true);

    }

        public void add_post (){

            Intent intent = new Intent(getActivity(), WritingActivity.class);

            // Request code 101 sends the WritingActivity result back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, 101);
        }
    /**
     * 저장된 카테고리 값을 카테고리 이름으로 바꾼다.
     */
    private String checkCategory(int p_Category) {
        // This default means category 1 and any value outside 1 to 9, such as 0, 10 or 12, all
        // yield category_01's text.
        String w_Category = getString(R.string.category_01);
        switch (p_Category) {
            case 1:
                w_Category = getString(R.string.category_01);
                break;
            case 2:
                w_Category = getString(R.string.category_02);
                break;
            case 3:
                w_Category = getString(R.string.category_03);
                break;
            case 4:
                w_Category = getString(R.string.category_04);
                break;
            case 5:
                w_Category = getString(R.string.category_05);
                break;
            case 6:
                w_Category = getString(R.string.category_06);
                break;
            case 7:
                w_Category = getString(R.string.category_07);
                break;
            case 8:
                w_Category = getString(R.string.category_08);
                break;
            case 9:
                w_Category = getString(R.string.category_09);
                break;

        }
        return w_Category;
    }
    /**
     * 탭의 리스너
     */
    public void onMarketListenerTab() {
         // Reloads the current m_Category from post 0, with the list cleared first.
         func_ChangeCategory(m_Category);

    }
    /**
     * 콘텐츠를 클릭 한 경우 뷰 페이지 프래그먼트로 이동한다
     */
    @Override
    public void onCommunityContent_Click(CommunityInfo p_CommunityInfo, int p_position) {
        // 심사 중일때에는 진입이 안되게 함.
        if(m_mainActivity.m_arrCommunityInfo.get(p_position).Status == 8) {
            // Status is read from the shared list at p_position, not from p_CommunityInfo. Status
            // 8 only shows the toast, and nothing else changes.
            Toast.makeText(getActivity(), R.string.image_approval, Toast.LENGTH_LONG).show();
        } else {
            // Saving the position lets init scroll back to this post when the list view is rebuilt
            // later.
            m_mainActivity.m_ArrayCommunityPosition = p_position;
            m_mainActivity.FragCommunityView(p_CommunityInfo, true);
        }
    }
    /**
     * 프로파일의 사진이나 이름을 클릭한 경우
     */
    @Override
    public void onCommunityProfile_Click(UserInfo p_UserInfo, int p_position) {
        // Stored for the same reason, so returning from the profile restores the list position.
        m_mainActivity.m_ArrayCommunityPosition = p_position;
        m_mainActivity.FragProfile(p_UserInfo, true);
    }
    @Override
    public void onCommunityProfile_Add() {
        // 마지막 게시글 번호 이후의 게시글을 가지고 온다
        int w_Last_No = m_mainActivity.m_arrCommunityInfo.get(m_mainActivity.m_arrCommunityInfo.size() - 1).No;

        // The last post's No becomes p_sort, and because it is not 0 the callback appends without
        // clearing. For example, a last No of 1234 gives arrListMake(1234, m_Select, true). The
        // shared list must hold at least one post, since an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        arrListMake(w_Last_No, m_mainActivity.m_Select, true);
    }

    /**
     * 마켓의 카테고리 페이지 클릭 리스너.
     */
    @Override
    public void onPagerClick(int p_Select) {

        // Values -3, -2 and -1 only move the pager, to pages 2, 1 and 0. Values 0 to 12 become
        // m_Category and reload the list. R.id.junggo_btn_prev3 moves to page 1, and any other
        // value is ignored.
        switch (p_Select) {

            case -3:
                m_Pager.setCurrentItem(2);
                break;
            case -2:
                m_Pager.setCurrentItem(1);
                break;
            case -1:
                m_Pager.setCurrentItem(0);
                break;

            case 0:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 1:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 2:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 3:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 4:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 5:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 6:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 7:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 8:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 9:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 10:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 11:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case 12:
                m_Category = p_Select;
                func_ChangeCategory(m_Category);
                break;
            case R.id.junggo_btn_prev3:
                m_Pager.setCurrentItem(1);
                break;
        }
    }

}
