/*
 * Shows photo posts from the server in a two-column staggered grid, filtered by the category code
 * held in photo_menu and loaded one page at a time. Each category button, and the own-photos
 * button, clears the shared item list and requests a page at offset zero. Scrolling near the end
 * requests the next page, using the number of items already held as the offset. Each accepted
 * response is appended to listViewItems, and then a new layout manager and a new adapter over that
 * same list are installed. The loading flag blocks a second scroll-triggered request until a
 * non-empty page arrives, and onSuccess drops any response whose category or offset no longer
 * matches the current state.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.ItemPhoto;
import com.melrazo.chat.adapter.PhotoAdapter;
import com.melrazo.chat.data.PhotoDetailInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.PhotoWritingActivity;
import com.melrazo.chat.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to MainActivity, and the app's application object must be ApplicationSetting,
 * because both are cast without a type check; ApplicationSetting supplies the web client and the
 * current user for each request.
 */
public class PhotoFragment extends Fragment {
    private String TAG = "FriendFragment";
    private MainActivity m_mainActivity = null;
    private ApplicationSetting m_app;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public ArrayList<PhotoDetailInfo> arrPhotoDetailInfo = null;

    private int m_NewPosition = 0;

    public LinearLayout fab_ll_menu;
    /**
     * 0 means the floating menu is hidden and 1 means it is shown; only the menu button changes
     * it.
     */
    public int menu_state = 0;
    public ImageButton photo_btn_menu;
    public ImageButton photo_btn_myphoto;

    private LinearLayout photo_list_btn_all;
    private LinearLayout photo_list_btn_recomender;
    private LinearLayout photo_list__btn_funy;
    private LinearLayout photo_list_btn_etc;
    private LinearLayout photo_list_btn_photo;
    private LinearLayout photo_list_btn_self;

    private TextView photo_list_txt_all;
    private TextView photo_list_txt_recomender;
    private TextView photo_list__txt_funy;
    private TextView photo_list_txt_etc;
    private TextView photo_list_txt_photo;
    private TextView photo_list_txt_self;


    public ImageButton photo_btn_insert;

    public static PhotoFragment newInstance() {
        PhotoFragment photofragment = new PhotoFragment();
        return photofragment;
    }

    private PullToRefreshGridView ptrGridView;
    private GridView gvFriend;
    /**
     * Holds every item loaded so far for the current category. Its size is the offset for the next
     * page, and the same list object is given to each new PhotoAdapter.
     */
    final List<ItemPhoto> listViewItems = new ArrayList<ItemPhoto>();
    private RecyclerView recyclerView;
    /**
     * Assigned only when arrListMake accepts a non-empty page; the scroll listener reads whichever
     * manager was installed most recently.
     */
    private StaggeredGridLayoutManager gaggeredGridLayoutManager;
    PhotoAdapter rcAdapter;

    /**
     * Written by the scroll listener. Every category button and the own-photos button reset
     * totalItemCount to 0, and getListItemData uses it to pick a scroll target.
     */
    int visibleItemCount;
    int totalItemCount;
    /**
     * The category code sent with every request and compared with every response; it starts at 6,
     * the same code the "all" button sets.
     */
    int photo_menu = 6;
    int[] pastVisiblesItems;

    /**
     * True while a scroll may trigger the next page. It is cleared when a scroll triggers a
     * request and set again only when a non-empty page is accepted.
     */
    private boolean loading = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; getActivity already works here because onAttach runs before
        // onCreate.
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View w_view = inflater.inflate(R.layout.fragment_photo, container, false);
        init(w_view);
        return w_view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so onFailure can look up string resources in the activity's package.
        m_mainActivity = (MainActivity) activity;
    }

    public PhotoFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void init(View p_view) {
        recyclerView = (RecyclerView) p_view.findViewById(R.id.ph_main);
        // Requests the first page for the starting category at offset 0; this call comes before
        // the buttons below are looked up.
        arrListMake(0, true, photo_menu);

        photo_btn_menu = (ImageButton) p_view.findViewById(R.id.photo_btn_menu);
        photo_btn_myphoto = (ImageButton) p_view.findViewById(R.id.photo_btn_myphoto);
        photo_btn_insert = (ImageButton) p_view.findViewById(R.id.photo_btn_insert);
        fab_ll_menu = (LinearLayout) p_view.findViewById(R.id.fab_ll_menu);

        photo_list_btn_all = (LinearLayout) p_view.findViewById(R.id.photo_list_btn_all);
        photo_list_btn_recomender = (LinearLayout) p_view.findViewById(R.id.photo_list_btn_recomender);
        photo_list__btn_funy = (LinearLayout) p_view.findViewById(R.id.photo_list__btn_funy);
        photo_list_btn_etc = (LinearLayout) p_view.findViewById(R.id.photo_list_btn_etc);
        photo_list_btn_photo = (LinearLayout) p_view.findViewById(R.id.photo_list_btn_photo);
        photo_list_btn_self = (LinearLayout) p_view.findViewById(R.id.photo_list_btn_self);

        photo_list_txt_all = (TextView) p_view.findViewById(R.id.photo_list_txt_all);
        photo_list_txt_recomender = (TextView) p_view.findViewById(R.id.photo_list_txt_recomender);
        photo_list__txt_funy = (TextView) p_view.findViewById(R.id.photo_list__txt_funy);
        photo_list_txt_etc = (TextView) p_view.findViewById(R.id.photo_list_txt_etc);
        photo_list_txt_photo = (TextView) p_view.findViewById(R.id.photo_list_txt_photo);
        photo_list_txt_self = (TextView) p_view.findViewById(R.id.photo_list_txt_self);

        try {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // getChildCount counts the item views currently laid out, not the adapter's
                    // size, which getItemCount returns.
                    visibleItemCount = gaggeredGridLayoutManager.getChildCount();

                    totalItemCount = gaggeredGridLayoutManager.getItemCount();

                    // Passing null makes the manager allocate an array with one entry per span;
                    // only the first span's entry is checked below.
                    pastVisiblesItems = gaggeredGridLayoutManager.findLastVisibleItemPositions(null);

                    // near the end of the list: load the next page
                    if ((visibleItemCount + pastVisiblesItems[0]) >= totalItemCount - 1) {
                        // Example: 6 views laid out, last visible position 13 in the first span
                        // and 20 items in total give 6 + 13 = 19 >= 19, so the page at offset 20
                        // is requested. Clearing the flag stops repeat requests while scrolling
                        // continues.
                        if (loading) {
                            loading = false;
                            arrListMake(listViewItems.size(), true, photo_menu);
                        }
                    }
                }
            });
        } catch (Exception e) {
        }

        photo_btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the menu between hidden and shown and updates menu_state to
                // match.
                if (menu_state == 1) {
                    fab_ll_menu.setVisibility(View.INVISIBLE);
                    menu_state = 0;
                } else {
                    fab_ll_menu.setVisibility(View.VISIBLE);
                    menu_state = 1;
                }
            }
        });

        photo_btn_myphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to code 5 and restarts at offset 0, but leaves the category highlight
                // as it was.
                totalItemCount = 0;
                photo_menu = 5;
                listViewItems.clear();
                arrListMake(0, true, photo_menu);
            }
        });

        photo_btn_insert.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), PhotoWritingActivity.class);
                // Request code 104 identifies the writing screen's result when it comes back to
                // this fragment.
                startActivityForResult(myIntent, 104);
            }

        });

        photo_list_btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each category button follows the same steps: it marks itself with a
                // photo_item_bg background and main_bar_top2 text, gives every other button the
                // reverse colours, clears the list and requests offset 0 with its own code.
                totalItemCount = 0;
                photo_list_btn_all.setBackgroundResource(R.color.photo_item_bg);
                photo_list_btn_recomender.setBackgroundResource(R.color.main_bar_top2);
                photo_list__btn_funy.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_etc.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_self.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_photo.setBackgroundResource(R.color.main_bar_top2);

                photo_list_txt_all.setTextColor(getContext().getResources().getColor(R.color.main_bar_top2));
                photo_list_txt_recomender.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list__txt_funy.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_etc.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_self.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_photo.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));

                // Clearing the list before the request makes any response still pending for an
                // older offset or code fail the check in onSuccess. The new request is sent with
                // offset 0, which matches the empty list.
                listViewItems.clear();
                photo_menu = 6;
                arrListMake(0, true, photo_menu);
            }
        });

        photo_list_btn_recomender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalItemCount = 0;
                photo_list_btn_all.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_recomender.setBackgroundResource(R.color.photo_item_bg);
                photo_list__btn_funy.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_etc.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_self.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_photo.setBackgroundResource(R.color.main_bar_top2);

                photo_list_txt_all.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_recomender.setTextColor(getContext().getResources().getColor(R.color.main_bar_top2));
                photo_list__txt_funy.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_etc.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_self.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_photo.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));

                listViewItems.clear();
                // Code 4 belongs to this button; the other buttons use 0, 1, 2, 3, 5 and 6.
                photo_menu = 4;
                arrListMake(0, true, photo_menu);
            }
        });

        photo_list_btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalItemCount = 0;
                photo_list_btn_all.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_recomender.setBackgroundResource(R.color.main_bar_top2);
                photo_list__btn_funy.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_etc.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_self.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_photo.setBackgroundResource(R.color.photo_item_bg);

                photo_list_txt_all.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_recomender.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list__txt_funy.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_etc.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_self.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_photo.setTextColor(getContext().getResources().getColor(R.color.main_bar_top2));

                listViewItems.clear();
                photo_menu = 0;
                arrListMake(0, true, photo_menu);
            }
        });

        photo_list__btn_funy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalItemCount = 0;
                photo_list_btn_all.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_recomender.setBackgroundResource(R.color.main_bar_top2);
                photo_list__btn_funy.setBackgroundResource(R.color.photo_item_bg);
                photo_list_btn_etc.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_self.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_photo.setBackgroundResource(R.color.main_bar_top2);

                photo_list_txt_all.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_recomender.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list__txt_funy.setTextColor(getContext().getResources().getColor(R.color.main_bar_top2));
                photo_list_txt_etc.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_self.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_photo.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));

                listViewItems.clear();
                photo_menu = 1;
                arrListMake(0, true, photo_menu);
            }
        });

        photo_list_btn_etc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalItemCount = 0;
                photo_list_btn_all.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_recomender.setBackgroundResource(R.color.main_bar_top2);
                photo_list__btn_funy.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_etc.setBackgroundResource(R.color.photo_item_bg);
                photo_list_btn_self.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_photo.setBackgroundResource(R.color.main_bar_top2);

                photo_list_txt_all.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_recomender.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list__txt_funy.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_etc.setTextColor(getContext().getResources().getColor(R.color.main_bar_top2));
                photo_list_txt_self.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_photo.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));

                listViewItems.clear();
                photo_menu = 3;
                arrListMake(0, true, photo_menu);
            }
        });

        photo_list_btn_self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalItemCount = 0;
                photo_list_btn_all.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_recomender.setBackgroundResource(R.color.main_bar_top2);
                photo_list__btn_funy.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_etc.setBackgroundResource(R.color.main_bar_top2);
                photo_list_btn_self.setBackgroundResource(R.color.photo_item_bg);
                photo_list_btn_photo.setBackgroundResource(R.color.main_bar_top2);

                photo_list_txt_all.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_recomender.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list__txt_funy.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_etc.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));
                photo_list_txt_self.setTextColor(getContext().getResources().getColor(R.color.main_bar_top2));
                photo_list_txt_photo.setTextColor(getContext().getResources().getColor(R.color.photo_item_bg));

                listViewItems.clear();
                photo_menu = 2;
                // Passes the literal 2, the same value just stored in photo_menu, so this button's
                // response passes the category check.
                arrListMake(0, true, 2);
            }
        });
    }

    /**
     * p_sort is the offset, meaning the number of items already held, and index is the category
     * code. Both are sent with the current user's id, and both are captured so the callback can
     * compare them with the fragment's state when the response arrives.
     */
    public void arrListMake(final int p_sort, boolean p_NetworDialog, final int index) {

        m_app.getWeb().getPhotoDetailList(getContext(),m_app.getMe().UserId,index, p_sort,new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // A page for another category, or for a list that has since been cleared, is
                // dropped.
                if (index != photo_menu || p_sort != listViewItems.size()) {
                    return;
                }
                // The response to this call is expected to be a GetPhotoDetailListResult; the cast
                // relies on that.
                final Net.GetPhotoDetailListResult w_result = (Net.GetPhotoDetailListResult) p_result;

                try {
                    // On an empty page nothing is appended and loading stays false. Scrolling then
                    // triggers no further request until a category button starts over and a
                    // non-empty page comes back.
                    if(w_result.PhotoDetailInfo.size() > 0){
                        recyclerView.setHasFixedSize(true);
                        // Each accepted page gets a new two-column vertical manager and a new
                        // adapter. Both cover the whole listViewItems, so the grid is rebuilt from
                        // all pages loaded so far, and the scroll listener reads this new manager
                        // from then on.
                        gaggeredGridLayoutManager= new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(gaggeredGridLayoutManager);

                        // getListItemData appends to listViewItems and returns that same list, so
                        // gaggeredList and listViewItems are one object.
                        final List<ItemPhoto> gaggeredList = getListItemData(w_result.PhotoDetailInfo);

                        rcAdapter = new PhotoAdapter(getActivity().getApplication(), gaggeredList);
                        recyclerView.setAdapter(rcAdapter);

                        // Re-enables scroll-triggered loading now that a page has been added.
                        loading = true;
                    }else {
                        recyclerView.clearAnimation();
                    }
                }catch (Exception e){}
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // The error message is treated as the name of a string resource. getIdentifier
                // returns 0 when no resource has that name, and then the raw message is shown
                // instead of the localized text.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Converts each PhotoDetailInfo, in server order, into an ItemPhoto and appends it to
     * listViewItems. Time is multiplied by 1000 to turn seconds into the milliseconds passed to
     * Util.getTimeExpression, and Sex and Age are turned into strings.
     */
    private List<ItemPhoto> getListItemData(ArrayList<PhotoDetailInfo> p_photodetailinfo) {
        try {
            for (int i = 0; p_photodetailinfo.size() > i; i++) {
                listViewItems.add(new ItemPhoto(p_photodetailinfo.get(i).UserInfo, p_photodetailinfo.get(i).Content,p_photodetailinfo.get(i).ImageUrl,
                        p_photodetailinfo.get(i).Recommends , Util.getTimeExpression(getContext(), (((long) p_photodetailinfo.get(i).Time) * 1000)), p_photodetailinfo.get(i).No,
                        p_photodetailinfo.get(i).UserInfo.UserId
                        ,p_photodetailinfo.get(i).UserInfo.NickName
                        ,String.valueOf(p_photodetailinfo.get(i).UserInfo.Sex)
                        ,String.valueOf(p_photodetailinfo.get(i).UserInfo.Age)
                        ,p_photodetailinfo.get(i).UserInfo.ImageUrl
                        ,p_photodetailinfo.get(i).UserInfo.FlagCode
                        ,p_photodetailinfo.get(i).Status
                        ,p_photodetailinfo.get(i).title
                        ,p_photodetailinfo.get(i).category
                        ,p_photodetailinfo.get(i).hits
                        ,p_photodetailinfo.get(i).Comments
                ));
            }
            // totalItemCount holds the item count last read by the scroll listener, or 0 after a
            // button reset it. For example, 20 gives position 10, ten rows before the old end of
            // the list.
            recyclerView.scrollToPosition(totalItemCount - 10);
            // At this point rcAdapter is still the adapter from the previous page, because
            // arrListMake assigns the new one only after this method returns. On the first page it
            // is null, and the NullPointerException is caught here after the loop, so every item
            // appended is kept. A NullPointerException inside the loop ends appending early but
            // keeps the earlier items.
            rcAdapter.notifyDataSetChanged();

        } catch (NullPointerException nullpointerexception) {
        }
        return listViewItems;
    }

}
