/*
 * Shows one community post with its comments in a pull-to-refresh list, and lets the user add or
 * delete comments, send heart gifts and open images or profiles. Comments are fetched page by page
 * from the web client into m_arrCommentInfo, which the adapter shares. Each response posts to
 * lodingHandler, which refreshes the adapter and ends the pull spinner. A write, delete or gift
 * that succeeds clears that list and reloads it from offset zero. m_ClickCheck blocks the comment
 * button until the step it started has finished, and m_YorNDialogFragment's integer data tells its
 * callbacks which prompt was answered.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.CommunityViewAdapter;
import com.melrazo.chat.data.CommentInfo;
import com.melrazo.chat.data.CommunityInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.ImageViewActivity;
import com.melrazo.chat.ui.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Acts as the adapter's row listener and as the listener for both dialogs it creates, so every
 * user action on the post comes back through the callbacks below.
 */
public class CommunityViewFragment extends Fragment implements
		CommunityViewAdapter.OnCommunityViewListener,
        YorNDialogFragment.OnDialogYorNInputListener,
		MsgHeartDialogFragment.OnDialogMsgHeartListener {
	/** Log용 TAG */
	private String TAG = CommunityViewFragment.class.getSimpleName();

    private ApplicationSetting m_app;
    private MainActivity m_mainActivity = null;

    /** newInstance로 전달받은 글 정보 */
    private CommunityInfo m_CommunityInfo;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<CommentInfo> m_arrCommentInfo;
    private PullToRefreshListView mPullRefreshListView;
    private ListView m_ListView;
    private CommunityViewAdapter m_CommunityViewAdapter;

    private EditText m_et_Comment;
    /**
     * True while the comment button may be used; set false on each click and set true again when
     * writeComment ends, when the permission prompt is answered, or when a gift comment request
     * completes.
     */
    private boolean m_ClickCheck = true;

    /**
     * Owner id passed to deletePostComment; set from the row when delete is tapped and reset to
     * the current user's id if the delete prompt is declined.
     */
    private int m_CommentUserId;
    private YorNDialogFragment m_YorNDialogFragment;
    private MsgHeartDialogFragment m_MsgHeartDialogFragment;
    /**
     * Recipient stored by onCommunityViewGift and read when the heart dialog reports an amount.
     */
    UserInfo m_Gift_Userid;

    public static CommunityViewFragment newInstance(CommunityInfo p_CommunityInfo) {
		CommunityViewFragment fragment = new CommunityViewFragment();
		// The post is kept in an instance field; it is not restored from arguments after the
		// process is recreated.
		fragment.m_CommunityInfo = p_CommunityInfo;

		return fragment;
	}

	public CommunityViewFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        m_app = (ApplicationSetting)getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View w_view = inflater.inflate(R.layout.fragment_profile_read, container, false);

        init(w_view);

		return w_view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Cast to MainActivity because the fragment calls FragProfile, FragShop and hideKeypad on
		// it; any other host activity throws ClassCastException here.
		m_mainActivity = (MainActivity)activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/***********************************************************
	 * @MethodName : init
	 * @Description : 커뮤니티 글보기 초기화
	 ***********************************************************/
	private void init(View p_view) {
		m_arrCommentInfo = new ArrayList<CommentInfo>();
        // The adapter gets the post and the live comment list, and its row events return to this
        // fragment.
        m_CommunityViewAdapter = new CommunityViewAdapter(m_mainActivity, m_CommunityInfo, m_arrCommentInfo, this);
		mPullRefreshListView = (PullToRefreshListView) p_view.findViewById(R.id.profile_lv_list);
		m_ListView = mPullRefreshListView.getRefreshableView();

        m_et_Comment = (EditText) p_view.findViewById(R.id.cmt_et_comment);
        LinearLayout w_btnComment = (LinearLayout) p_view.findViewById(R.id.cmt_btn_comment);


		// gift dialog
		m_MsgHeartDialogFragment = MsgHeartDialogFragment.newInstance(this);
		// Not cancelable, so back presses and outside touches do not close the heart dialog.
		m_MsgHeartDialogFragment.setCancelable(false);


		// The first page is loaded with the progress flag on before any pull gesture.
		arrListMake(0, true);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down drops the loaded comments and reloads from offset zero.
						m_arrCommentInfo.clear();
						arrListMake(0, true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
                        // Pull-up uses the count already loaded as the offset: with 20 comments
                        // shown the request starts at 20 and the results are appended, with the
                        // progress flag off.
                        int addNum = m_arrCommentInfo.size();
                        arrListMake(addNum, false);
					}
				});


        w_btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!m_ClickCheck){
					return;
				}
				// Closes the gate before either branch, so a second tap is ignored while a send or
				// prompt is pending.
				m_ClickCheck = false;

				// Any user who passes none of these three checks gets the prompt with data -1,
				// which onDialogYes and onDialogNo treat as the permission prompt.
				if (m_app.getMe().VipLevel > 0 //VIP유저
                    || m_app.getMe().Confirm == 1 //휴대폰, 카드 인증한 유저
                    || m_CommunityInfo.UserInfo.UserId == m_app.getMe().UserId){ //내 포스트
                    writeComment();
				} else {
					// 메시지 Dialog
					m_YorNDialogFragment.show(getFragmentManager()
							, getString(R.string.message_dlgtitle_comment)
							, getString(R.string.message_dlgmsg_comment), -1);
				}
			}
		});

        // dialog
        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        // The button listener reads this field only on a click, which comes after init returns, so
        // creating the dialog here is early enough.
        m_YorNDialogFragment.setCancelable(false);

        m_ListView.setAdapter(m_CommunityViewAdapter);
	}
	
	/**
	 * p_sort is the offset of the first comment to fetch: 0 for a fresh load, or the current list
	 * size for the next page. p_NetworDialog is passed to getPostComments unchanged.
	 */
	public void arrListMake(int p_sort, final boolean p_NetworDialog){
        // On a fresh load the adapter's no field is set back to 29; paging requests leave it as it
        // is.
        if (p_sort == 0) m_CommunityViewAdapter.no = 29;
        m_app.getWeb().getPostComments(getActivity(), m_CommunityInfo.No, p_sort, p_NetworDialog, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {

                Net.GetPostCommentsResult w_result = (Net.GetPostCommentsResult) p_result;
                // An empty page adds nothing, but lodingHandler is still posted so the
                // pull-to-refresh spinner completes and the list is refreshed.
                if (w_result.CommentInfos.size() > 0) {
                    m_arrCommentInfo.addAll(w_result.CommentInfos);
                }
                lodingHandler.sendEmptyMessage(0);
            }
            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // The server error text is looked up as a string resource name; an unknown name
                // gives 0 and the text itself is then shown.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());

                // The spinner is ended on failure too, so a pull gesture does not stay stuck.
                lodingHandler.sendEmptyMessage(0);
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
	}
	
	/**
	 * Bound to the looper of the thread that creates the fragment. Every message, whatever its
	 * what value, makes the adapter re-read the shared list and ends the refresh animation.
	 */
	private Handler lodingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			m_CommunityViewAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	};

    /**
     * Reloads the comment list from offset zero after a recommend tap.
     */
    private void recommendPost(int p_WritingNo){
        m_arrCommentInfo.clear();
        arrListMake(0, true);
    }

    private void writeComment(){
        // Empty text only shows a toast and reopens the gate; text made only of spaces is not
        // empty and is sent.
        if(m_et_Comment.getText().toString().isEmpty() == false){
            String w_content = m_et_Comment.getText().toString();
            // The field is cleared and the keypad hidden before the request is sent, so w_content
            // holds the only copy of the text.
            m_et_Comment.setText("");
            m_mainActivity.hideKeypad();
            m_app.getWeb().writePostComment(getActivity(), m_app.getMe().UserId, m_CommunityInfo.No, w_content, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Toast.makeText(getActivity(), R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
                    m_arrCommentInfo.clear();
                    arrListMake(0, true);

                    // The gate reopens on success and on failure alike.
                    m_ClickCheck = true;
                }
                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources()
                            .getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());

                    // For this one error name the resource is a format string, filled with the
                    // post author's nickname; other names use the plain lookup.
                    if("server_error_10029".equals(p_strErrorMsg))
                    {
                        String w_err = String.format(getString(serverErrCode), m_CommunityInfo.UserInfo.NickName);

                        Toast.makeText(getActivity(), w_err, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                    m_ClickCheck = true;
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.profile_wr_no_comment, Toast.LENGTH_LONG).show();
            m_ClickCheck = true;
        }
    }

    /**
     * Sends m_CommentUserId, stored when delete was tapped, as the owner id, with the comment
     * number from the dialog data; success reloads from offset zero.
     */
    private void deleteComment(int p_CommentNo){
        m_app.getWeb().deletePostComment(getActivity(), m_CommentUserId, p_CommentNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                m_arrCommentInfo.clear();
                arrListMake(0, true);
            }
            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources()
                        .getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());

                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

	@Override
	public void onCommunityViewProfile_Click(UserInfo p_UserInfo) {
		m_mainActivity.FragProfile(p_UserInfo, true);
	}

    @Override
    public void onCommunityViewRecommend_Click(int p_WritingNo) {
        recommendPost(p_WritingNo);
    }

    @Override
    public void onCommunityViewCommentDel_Click(int p_CommentNo, int p_UserId) {
        // The owner id is stored now because the dialog hands back only the comment number.
        m_CommentUserId = p_UserId;
        // The comment number is the dialog data, which separates it from the -1 permission prompt;
        // a comment numbered -1 would be taken for that prompt.
        m_YorNDialogFragment.show(getFragmentManager()
                , getString(R.string.profile_wr_delete)
                , getString(R.string.profile_wr_delete_qa), p_CommentNo);
    }

    @Override
    public void onCommunityViewImage_Click(String p_ImageUrl) {
        // Drops the first seven characters of the URL before passing the rest as the ImageURL
        // extra; a URL shorter than seven characters throws StringIndexOutOfBoundsException.
        String s = p_ImageUrl.substring(7);
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("ImageURL", s);

        startActivity(intent);
    }

    @Override
    public void onCommunityViewAdd() {
        // A load-more request from the adapter uses the same offset rule as pull-up, but with the
        // progress flag on.
        int addNum = m_arrCommentInfo.size();
        arrListMake(addNum, true);
    }

    @Override
    public void onCommunityViewGift(UserInfo p_UserInfo) {
        // m_Gift_Userid is read only later, when the heart dialog answers through onDialogHeart.
        m_MsgHeartDialogFragment.show(getFragmentManager());
        m_Gift_Userid = p_UserInfo;
    }

    @Override
	public void onDialogYes(int p_data) {
		// -1 marks the comment permission prompt, where Yes reopens the gate and opens the shop;
		// any other value is the number of the comment to delete.
		if(p_data == -1){
            m_ClickCheck = true;
            m_mainActivity.FragShop();
        } else {
            deleteComment(p_data);
        }
	}

	@Override
	public void onDialogNo(int p_data) {
		if(p_data == -1){
            m_ClickCheck = true;
        } else {
            // Declining a delete resets the stored owner id to the current user.
            m_CommentUserId = m_app.getMe().UserId;
        }
	}

	/**
	 * Sends p_Heart hearts from the current user to m_Gift_Userid, stores the returned balance,
	 * then posts a comment announcing the gift; the comment is posted only if the transfer
	 * succeeds.
	 */
	@Override
	public void onDialogHeart(final int p_Heart) {
		// Gift 보내기
        m_app.getWeb().presentHeartpointLog(getActivity(), m_Gift_Userid.UserId, m_app.getMe().UserId, p_Heart, new Net.OnResponseListener(){
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult w_result = (Net.UserHeartResult)p_result;
                // The server's balance replaces the local one instead of p_Heart being subtracted
                // here.
                m_app.getMe().Heart = w_result.UserHeart;


                // The comment is the sender's nickname followed by post_gift_message with ####gift
                // appended, formatted with p_Heart; the # characters pass through String.format
                // unchanged.
                m_app.getWeb().writePostComment(getActivity(), m_app.getMe().UserId, m_CommunityInfo.No,
                        m_app.getMe().NickName + String.format(getString(R.string.post_gift_message) + "####gift", p_Heart), new Net.OnResponseListener() {
                            @Override
                            public void onSuccess(Net.ResponseResult p_result) {
                                Toast.makeText(getActivity(), R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
                                m_arrCommentInfo.clear();
                                arrListMake(0, true);
                                m_ClickCheck = true;
                            }
                            @Override
                            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                                int serverErrCode = getResources()
                                        .getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());

                                if ("server_error_10029".equals(p_strErrorMsg)) {
                                    String w_err = String.format(getString(serverErrCode), m_CommunityInfo.UserInfo.NickName);

                                    Toast.makeText(getActivity(), w_err, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                                }
                                m_ClickCheck = true;
                            }
                        });
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources()
                        .getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());

                // A failed transfer only shows the error: no comment is posted and the list is not
                // reloaded.
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
	}
}
