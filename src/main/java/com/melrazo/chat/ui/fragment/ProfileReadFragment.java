/*
 * Shows one post with its comments, fetched from the server in pages, and lets the viewer add or
 * delete comments, recommend, and send hearts to a user. Each successful write, delete, recommend
 * or gift clears the comment list and reloads it from offset 0 through arrListMake. Results reach
 * the screen only when lodingHandler refreshes the adapter. The adapter, the network callbacks and
 * the handler all share m_arrCommentInfo. The yes/no dialog reports back with an int payload: -1
 * leads to the shop, and any other value is a comment number to delete.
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
import com.melrazo.chat.adapter.ReadAdapter;
import com.melrazo.chat.data.CommentInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.WritingInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.ImageViewActivity;
import com.melrazo.chat.ui.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class ProfileReadFragment extends Fragment implements ReadAdapter.OnReadListener,
		YorNDialogFragment.OnDialogYorNInputListener,
		MsgHeartDialogFragment.OnDialogMsgHeartListener {

	private String TAG = "ProfileReadFragment";
	private MainActivity m_mainActivity = null;

	/**
	 * Static, so newInstance overwrites it for every instance: all fragments read the last post
	 * passed in.
	 */
	private static WritingInfo m_writingInfo;
	private ApplicationSetting m_app = null;

	private PullToRefreshListView mPullRefreshListView;
	private ListView m_ListView;
	private ReadAdapter m_ReadAdapter;

	/**
	 * The adapter holds this same list object, so clearing or appending here shows up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<CommentInfo> m_arrCommentInfo;

	private EditText m_et_Comment;

	/**
	 * Author id of the comment chosen for deletion, set on the delete click and read by
	 * deleteComment after the dialog confirms.
	 */
	private int m_CommentUserId;

	/**
	 * Blocks repeat comment submits: set false on click and set true again when the request ends,
	 * the text is empty, or the grade dialog is answered.
	 */
	private boolean m_ClickCheck = true;

	private YorNDialogFragment m_YorNDialogFragment;
	private MsgHeartDialogFragment m_MsgHeartDialogFragment;
	/**
	 * Gift recipient, stored by onCommunityViewGift and read in onDialogHeart.
	 */
	UserInfo m_Gift_Userid;

	public static ProfileReadFragment newInstance(WritingInfo p_writingInfo) {
		ProfileReadFragment k_instance = new ProfileReadFragment();
		m_writingInfo = p_writingInfo;
		return k_instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = (ApplicationSetting) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View w_view = inflater.inflate(R.layout.fragment_profile_read, container, false);

		init(w_view);

		return w_view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Cast fails with ClassCastException if the host activity is not a MainActivity.
		m_mainActivity = (MainActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void init(View p_view) {
		m_arrCommentInfo = new ArrayList<>();

		// m_mainActivity is already set here because onAttach runs before onCreateView.
		m_ReadAdapter = new ReadAdapter(m_mainActivity, m_writingInfo, m_arrCommentInfo, this);

		m_MsgHeartDialogFragment = MsgHeartDialogFragment.newInstance(this);
		m_MsgHeartDialogFragment.setCancelable(false);

		mPullRefreshListView = (PullToRefreshListView) p_view.findViewById(R.id.profile_lv_list);
		m_ListView = mPullRefreshListView.getRefreshableView();

		m_et_Comment = (EditText) p_view.findViewById(R.id.cmt_et_comment);

		LinearLayout w_btnComment = (LinearLayout) p_view.findViewById(R.id.cmt_btn_comment);

		// First page, from offset 0 with the network dialog shown.
		arrListMake(0, true);

		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);

		// 새로고침을 시작하였을때 노티
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Cleared first so page 0 replaces the list instead of being appended to it.
				m_arrCommentInfo.clear();
				arrListMake(0, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current count is the next offset, e.g. 20 comments loaded means the request
				// starts at 20.
				int addNum = m_arrCommentInfo.size();
				arrListMake(addNum, false);
			}
		});


		w_btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_ClickCheck == true) {
					m_ClickCheck = false;
					// 등급제한
					if (m_app.getMe().VipLevel > 0 || m_app.getMe().Confirm == 1 || m_writingInfo.UserId == m_app.getMe().UserId) {
						writeComment();
					} else {
						// Payload -1 marks this as the grade-limit dialog, so onDialogYes opens
						// the shop instead of deleting.
						m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_comment), getString(R.string.message_dlgmsg_comment), -1);
					}
				}
			}
		});

		m_ListView.setAdapter(m_ReadAdapter);
	}

	// ================================================================
	// 리스트작성
	// ===============================================================
	public void arrListMake(int p_sort, boolean p_NetworDialog) {
		// p_sort is the offset into the post's comments and p_NetworDialog chooses whether a
		// progress dialog is shown during the request.
		m_app.getWeb().getPostComments(getActivity(), m_writingInfo.No, p_sort, p_NetworDialog,
				new Net.OnResponseListener() {
					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						Net.GetPostCommentsResult w_result = (Net.GetPostCommentsResult) p_result;

						// 만일 0개면 멈춤(최후의 아잍임을 알림)
						if (w_result.CommentInfos.size() > 0) {
							// Results are appended, so callers wanting a fresh list must clear it
							// first. An empty page after the first sends no message and leaves the
							// list unchanged.
							m_arrCommentInfo.addAll(w_result.CommentInfos);
							if (p_NetworDialog) {
								lodingHandler.sendEmptyMessage(0);
							} else {
								lodingHandler.sendEmptyMessage(0);
							}
						} else if (p_sort == 0) {
							// an empty first page still tells the adapter that the list was cleared
							lodingHandler.sendEmptyMessage(0);
						}
					}

					@Override
					public void onFailure(int p_ErrCode, String p_strErrorMsg) {
						// Looks up a string resource named after the server's error text; 0 means
						// none exists, so the raw text is shown instead.
						int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
						lodingHandler.sendEmptyMessage(0);
						Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, and the
	 * adapter refresh and the end of the pull animation run there.
	 */
	private Handler lodingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			m_ReadAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	};

	// ======================================================================
	// 서버通信
	// ======================================================================

	/**
	 * 추천 후 목록을 다시 불러온다
	 */
	private void recommendPost(int p_WritingNo) {
		// The list is cleared and reloaded from offset 0 with the dialog shown.
		m_arrCommentInfo.clear();
		arrListMake(0, true);
	}

	/**
	 * 커멘트쓰기
	 */
	private void writeComment() {

		// Only a zero-length text is rejected; text made only of spaces is still sent.
		if (!m_et_Comment.getText().toString().isEmpty()) {
			String w_content = m_et_Comment.getText().toString();
			// The input is cleared before the request, so the text is gone even if the server
			// rejects it.
			m_et_Comment.setText("");
			// 소프트 키보드 숨김
			m_mainActivity.hideKeypad();

			m_app.getWeb().writePostComment(getActivity(), m_app.getMe().UserId, m_writingInfo.No, w_content,
					new Net.OnResponseListener() {
						@Override
						public void onSuccess(Net.ResponseResult p_result) {
							Toast.makeText(getActivity(), R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
							m_arrCommentInfo.clear();
							arrListMake(0, true);
							// The button is enabled again only after the reload has been started.
							m_ClickCheck = true;
						}

						@Override
						public void onFailure(int p_ErrCode, String p_strErrorMsg) {
							int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
							// This error's string takes the post author's nickname as its format
							// argument.
							if ("server_error_10029".equals(p_strErrorMsg)) {
								String w_err = String.format(getString(serverErrCode), m_writingInfo.NickName);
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
	 * 커멘트지우기
	 */
	private void deleteComment(int p_CommentNo) {
		// Sends the author id captured when the delete icon was clicked, not the viewer's own id.
		m_app.getWeb().deletePostComment(getActivity(), m_CommentUserId, p_CommentNo, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				m_arrCommentInfo.clear();
				arrListMake(0, true);
			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
				Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	// ======================================================================
	// 이벤트핸들러
	// ======================================================================

	// -------------------------------------------------------------------------
	// 추천을 클릭
	// -------------------------------------------------------------------------
	@Override
	public void onReadRecommend_Click(int p_WritingNo) {
		recommendPost(p_WritingNo);
	}

	// -------------------------------------------------------------------------
	// 유저이미지를 클릭
	// -------------------------------------------------------------------------
	@Override
	public void onReadMoveProfile_Click(UserInfo p_UserInfo) {
		m_mainActivity.FragProfile(p_UserInfo, true);
	}

	// -------------------------------------------------------------------------
	// 커멘트삭제
	// -------------------------------------------------------------------------
	@Override
	public void onReadDelComment_Click(int pm_CommentNo, int p_UserId) {
		m_CommentUserId = p_UserId;
		m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.profile_wr_delete), getString(R.string.profile_wr_delete_qa), pm_CommentNo);
	}

	// -------------------------------------------------------------------------
	// 이미지를 클릭
	// -------------------------------------------------------------------------
	@Override
	public void onReadImage_Click(String p_ImageUrl) {
		String imagePath = p_ImageUrl.substring(7);
		Intent intent = new Intent(getActivity(), ImageViewActivity.class);
		intent.putExtra("ImageURL", imagePath);
		startActivity(intent);
	}

	@Override
	public void onReadAdd() {
		// Same offset rule as pull-up, but with the network dialog shown.
		int addNum = m_arrCommentInfo.size();
		arrListMake(addNum, true);
	}

	@Override
	public void onCommunityViewGift(UserInfo p_UserInfo) {
		m_MsgHeartDialogFragment.show(getFragmentManager());
		// The recipient is stored after show(); the heart amount arrives later through
		// onDialogHeart.
		m_Gift_Userid = p_UserInfo;
	}

	// -------------------------------------------------------------------------
	// 다이얼로그이벤트(상점이동 / 내용삭제)
	// -------------------------------------------------------------------------
	@Override
	public void onDialogYes(int p_data) {
		// -1 comes only from the grade-limit dialog; any other value is the comment number given
		// by onReadDelComment_Click.
		if (p_data == -1) {
			m_ClickCheck = true;
			m_mainActivity.FragShop();
		} else {
			deleteComment(p_data);
		}
	}

	@Override
	public void onDialogNo(int p_data) {
		if (p_data == -1) {
			m_ClickCheck = true;
		} else {
			// Declining a delete puts the stored author id back to the viewer's own id.
			m_CommentUserId = m_app.getMe().UserId;
		}
	}

	// -------------------------------------------------------------------------
	// 마음을 선물한다
	// -------------------------------------------------------------------------
	@Override
	public void onDialogHeart(int p_Heart) {
		// Sends p_Heart hearts from the viewer to m_Gift_Userid, which must have been set by
		// onCommunityViewGift first.
		m_app.getWeb().presentHeartpointLog(getActivity(), m_Gift_Userid.UserId, m_app.getMe().UserId, p_Heart,
				new Net.OnResponseListener() {
					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;
						// The viewer's heart balance is taken from the server result. A comment is
						// then written for the gift: the viewer's nickname, the gift message
						// formatted with p_Heart, then the literal "####gift" appended.
						m_app.getMe().Heart = w_result.UserHeart;

						// 선물 내역을 커멘트로 남긴다
						m_app.getWeb().writePostComment(getActivity(), m_app.getMe().UserId, m_writingInfo.No, m_app.getMe().NickName + String.format(getString(R.string.post_gift_message) + "####gift", p_Heart),
								new Net.OnResponseListener() {
									@Override
									public void onSuccess(Net.ResponseResult p_result) {
										Toast.makeText(getActivity(), R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
										m_arrCommentInfo.clear();
										arrListMake(0, true);
										m_ClickCheck = true;
									}

									@Override
									public void onFailure(int p_ErrCode, String p_strErrorMsg) {
										int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
										if ("server_error_10029".equals(p_strErrorMsg)) {
											String w_err = String.format(getString(serverErrCode), m_writingInfo.NickName);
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
						// On failure no gift comment is written and the list is not reloaded.
						int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
						Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
					}
				});
	}
}
