/*
 * Shows one photo's comment thread in a pull-to-refresh list, and lets the user write, delete and
 * page through comments and send heart gifts to commenters. Each load goes through arrListMake,
 * which asks the server for comments from an offset and appends them to m_arrCommentInfo. That
 * list is shared with the adapter, and lodingHandler redraws the list once new data arrives.
 * Writing, deleting and gifting all end by clearing the list and reloading from offset 0. The
 * m_ClickCheck flag blocks a second comment submission until the current one has finished.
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
import com.melrazo.chat.adapter.PhotodetailComAdapter;
import com.melrazo.chat.data.PhotodetailComInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.ImageViewActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.PhotoDetailViewActivity;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class PhotoDetailViewFragment extends Fragment implements PhotodetailComAdapter.OnPhotoDetailComListener,
		YorNDialogFragment.OnDialogYorNInputListener,
		MsgHeartDialogFragment.OnDialogMsgHeartListener {
	private String TAG = "CommunityViewFragment";
	private PullToRefreshListView mPullRefreshListView;
	
	private PhotoDetailViewActivity m_photoDetailViewActivity = null;
	private ApplicationSetting m_app = null;

	/**
	 * Same list instance the adapter renders, so clearing or appending here is what the list shows
	 * after the next notify.
	 */
	private ArrayList<PhotodetailComInfo> m_arrCommentInfo;
	/**
	 * Set only through newInstance; init and every request read its No, UserId and nickname
	 * fields.
	 */
	private PhotodetailComInfo m_PhotodetailComInfo;
	private EditText m_et_Comment;

	private PhotodetailComAdapter m_CommunityViewAdapter;
	
	private MainActivity m_mainActivity = new MainActivity(); 
	private YorNDialogFragment m_YorNDialogFragment;
	private MsgHeartDialogFragment m_MsgHeartDialogFragment;
	/**
	 * Author id sent with a delete request; set when delete is tapped, and reset to the current
	 * user if the dialog is declined.
	 */
	private int m_CommentUserId;
	private ListView m_ListView;
	private ImageLoader m_volleyImageLoader = null;
	/**
	 * Cleared when the comment button is pressed and set again on every exit path: empty text,
	 * request success or failure, or a choice in the -1 dialog.
	 */
	private boolean m_ClickCheck = true;
	
	/**
	 * Gift recipient stored when the heart dialog opens and read later in onDialogHeart.
	 */
	UserInfo m_Gift_Userid;


	public static PhotoDetailViewFragment newInstance(PhotodetailComInfo p_PhotodetailComInfo) {
		// Each instance keeps its own info; adapters and requests read it at init and request
		// time.
		PhotoDetailViewFragment fragment = new PhotoDetailViewFragment();
		fragment.m_PhotodetailComInfo = p_PhotodetailComInfo;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = (ApplicationSetting) getActivity().getApplicationContext();;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        View w_view =  inflater.inflate(R.layout.fragment_photodetail_view, container, false);
        init(w_view);
        return w_view;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a PhotoDetailViewActivity, or this cast throws ClassCastException.
        m_photoDetailViewActivity = (PhotoDetailViewActivity) activity;
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    }	
	
	private void init(View p_view) {
		m_app = (ApplicationSetting) getContext().getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		
		m_arrCommentInfo = new ArrayList<>();
		// The adapter gets the photo info, the shared list and this fragment as its callback
		// listener.
		m_CommunityViewAdapter = new PhotodetailComAdapter(m_photoDetailViewActivity, m_PhotodetailComInfo, m_arrCommentInfo, this);
		m_MsgHeartDialogFragment = MsgHeartDialogFragment.newInstance(this);
		m_MsgHeartDialogFragment.setCancelable(false);		
		
		mPullRefreshListView = (PullToRefreshListView)p_view. findViewById(R.id.photodetail_lv_list);
		
		m_ListView = mPullRefreshListView.getRefreshableView();
		m_et_Comment = (EditText)p_view.findViewById(R.id.photodetail_et_comment);
		LinearLayout w_btnComment = (LinearLayout)p_view.findViewById(R.id.photodetail_btn_comment);

		
		// Loads the first page at once; the adapter is attached at the end of init, before the
		// handler's queued message runs.
		arrListMake(0, true);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing first keeps a fresh offset-0 page from being appended after the old
				// rows.
				m_arrCommentInfo.clear();
				arrListMake(0, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current row count is the next offset, so with 20 comments loaded this
				// requests from offset 20 and passes false as the second flag.
				int addNum = m_arrCommentInfo.size();
				arrListMake(addNum, false);
			}
		});	
				
		w_btnComment.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (m_ClickCheck) {
					m_ClickCheck = false;

					// The prompt opens only when all three checks hold: VipLevel is 0 or less,
					// Confirm is not 1, and the photo is not the user's own. Example: VipLevel 0,
					// Confirm 0, viewing someone else's photo opens the dialog with data -1.
					// Owners, VIPs and confirmed users go straight to writeComment.
					if(m_app.getMe().VipLevel <= 0 && m_app.getMe().Confirm != 1 && m_PhotodetailComInfo.UserId != m_app.getMe().UserId) {
						m_YorNDialogFragment.show(getFragmentManager(), 
								getString(R.string.message_dlgtitle_comment), 
								getString(R.string.message_dlgmsg_comment), 
								-1);
					} else {
						writeComment();
					}	
				}
			}
		});				

		// Created after the click listener is set, but the listener reads this field only when
		// clicked, so it is set by then.
		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);
        m_ListView.setAdapter(m_CommunityViewAdapter);
	}	

	/**
	 * p_sort is the row offset to load from. Offset 0 marks a fresh first page, and p_NetworDialog
	 * is passed on to the request unchanged.
	 */
	public void arrListMake(int p_sort, boolean p_NetworDialog) {
		if (p_sort == 0) m_CommunityViewAdapter.no = 29;
		m_app.getWeb().getPhotoDetailComments(getActivity(), m_PhotodetailComInfo.No , p_sort, p_NetworDialog, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.GetPhotoDetailCommentsResult w_result = (Net.GetPhotoDetailCommentsResult) p_result;

				// An empty first page, after the list was cleared, still notifies the adapter and ends
				// the refresh. An empty later page sends no message, since the adapter asks for more
				// each time it binds its last rows.
				if (w_result.PhotodetailCommentInfos.size() > 0) {
					m_arrCommentInfo.addAll(w_result.PhotodetailCommentInfos);
					if(p_NetworDialog)
						lodingHandler.sendEmptyMessage(0);
					else
						lodingHandler.sendEmptyMessage(0);
				} else if (p_sort == 0) {
					lodingHandler.sendEmptyMessage(0);
				}
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // getIdentifier returns 0 when no string resource matches the error text, and the
                // raw text is shown in that case.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg,  "string", m_photoDetailViewActivity.getPackageName());
				lodingHandler.sendEmptyMessage(0);
				Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}	
	
	// Refreshes the list and ends the pull-to-refresh animation on the UI thread
	private Handler lodingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are queued, so the redraw and the end of the refresh animation run after
			// the response callback returns.
			m_CommunityViewAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
	}};

	@Override
	public void onPhotoDetailComRecommend_Click(int p_WritingNo) {
		recommendPhoto(p_WritingNo);
	}	
    
	private void recommendPhoto(int p_WritingNo) {
		// Reloads only the first page of comments.
		m_arrCommentInfo.clear();
		arrListMake(0, true);
    }    
    
	@Override
	public void onPhotoDetailComMoveProfile_Click(UserInfo p_UserInfo) {
		m_photoDetailViewActivity.FragProfile(p_UserInfo);
	}	
	
	
	@Override
	public void onPhotoDetailComDelComment_Click(int pm_CommentNo, int p_UserId) {
		// The comment number goes to the dialog as its data value, and onDialogYes passes it back
		// to deleteComment.
		m_CommentUserId = p_UserId;
		m_YorNDialogFragment.show(getFragmentManager(), 
				getString(R.string.profile_wr_delete), 
				getString(R.string.profile_wr_delete_qa), 
				pm_CommentNo);
	}
	
	private void deleteComment(int p_CommentNo) {
		m_app.getWeb().deletePhotoComment(getActivity(), m_CommentUserId, p_CommentNo, 
				new Net.OnResponseListener() {

					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						// Reloads from offset 0 so the deleted comment disappears.
						m_arrCommentInfo.clear();
						arrListMake(0, true);
					}				

					@Override
					public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg,  "string", m_photoDetailViewActivity.getPackageName());
						Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg,
								Toast.LENGTH_LONG).show();
					}
		});
	}
	
	private void writeComment() {
		// Blank input shows a toast and re-enables the button without sending anything.
		if (!m_et_Comment.getText().toString().isEmpty()) {
			String w_content = m_et_Comment.getText().toString();
			// The field is cleared and the keypad hidden before the request is sent.
			m_et_Comment.setText("");
			m_photoDetailViewActivity.hideKeypad();
			m_app.getWeb().writePhotoComment(getActivity(), m_app.getMe().UserId,
					m_PhotodetailComInfo.No, w_content, new Net.OnResponseListener() {

				@Override
				public void onSuccess(Net.ResponseResult p_result) {
					Toast.makeText(getActivity(),
							R.string.profile_wr_writing_success,
							Toast.LENGTH_LONG).show();
					m_arrCommentInfo.clear();
					arrListMake(0, true);
					m_ClickCheck = true;
				}				

				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg,  "string", m_photoDetailViewActivity.getPackageName());
					// This error's string resource is formatted with the photo owner's nickname;
					// other errors use the plain lookup.
					if ("server_error_10029".equals(p_strErrorMsg)) {
						String w_err = String.format(getString(serverErrCode), m_PhotodetailComInfo.UserNickName);
						Toast.makeText(getActivity(), w_err,
								Toast.LENGTH_LONG).show();						
					} else {
						Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg,
								Toast.LENGTH_LONG).show();
					}
					m_ClickCheck = true;
				}
			});
		} else {
			Toast.makeText(getActivity(), R.string.profile_wr_no_comment,
					Toast.LENGTH_LONG).show();
			m_ClickCheck = true;
		}
	}	

	@Override
	public void onDialogYes(int p_data) {
		// -1 marks the comment prompt, and Yes opens the shop. Any other value is a comment number
		// to delete.
		if (p_data == -1) {
			m_ClickCheck = true;
			m_photoDetailViewActivity.FragShop();
		} else {
			deleteComment(p_data);				
		}
	}

	@Override
	public void onDialogNo(int p_data) {
		if (p_data == -1) {
			m_ClickCheck = true;
		} else {
			// Declining a delete resets the stored author id to the current user.
			m_CommentUserId = m_app.getMe().UserId;
		}
	}

	@Override
	public void onPhotoDetailComImage_Click(String p_ImageUrl) {
		// Drops the first seven characters of the URL before passing it to ImageViewActivity as
		// "ImageURL".
		String s = p_ImageUrl.substring(7);
		Intent intent = new Intent(getActivity(), ImageViewActivity.class);
		intent.putExtra("ImageURL", s);
		startActivity(intent);
	}	
	
	@Override
	public void onPhotoDetailComAdd() {
		// Loads more from the current row count and passes true as the second flag, unlike the
		// pull-up path.
		int addNum = m_arrCommentInfo.size();
		arrListMake(addNum, true);
	}	
	
	@Override
	public void onCommunityViewGift(UserInfo p_UserInfo) {
		// The recipient is stored as the dialog is shown, and onDialogHeart reads it once a heart
		// amount is chosen.
		m_MsgHeartDialogFragment.show(getFragmentManager());
		m_Gift_Userid = p_UserInfo;
	}

	@Override
	public void onDialogHeart(int p_Heart) {
		// The two requests run in a chain: the comment is posted only after the server accepts the
		// heart transfer.
		m_app.getWeb().presentHeartpointLog(getActivity(), m_Gift_Userid.UserId, m_app.getMe().UserId, p_Heart, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;
				// The sender's cached balance is replaced by the value the server returns.
				m_app.getMe().Heart = w_result.UserHeart;
				
				m_app.getWeb().writePhotoComment(getActivity(), m_app.getMe().UserId,
						m_PhotodetailComInfo.No, 
						m_app.getMe().NickName + String.format(getString(R.string.post_gift_message) + "####gift", p_Heart), new Net.OnResponseListener() {
										    				
				    @Override
				    public void onSuccess(Net.ResponseResult p_result) {
						Toast.makeText(getActivity(),
								R.string.profile_wr_writing_success,
								Toast.LENGTH_LONG).show();
				    	m_arrCommentInfo.clear();
						arrListMake(0, true);
						m_ClickCheck = true;
				    }				
				
				    @Override
				    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg,  "string", getContext().getPackageName());

				    	if ("server_error_10029".equals(p_strErrorMsg)) {
							// The same error is formatted here with the nickname from the photo's
							// UserInfo.
							String w_err = String.format(getString(serverErrCode), m_PhotodetailComInfo.UserInfo.NickName);
							Toast.makeText(getActivity(), w_err
						    , Toast.LENGTH_LONG).show();						
				    	} else {
							Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg,
									Toast.LENGTH_LONG).show();
				    	}
				    	m_ClickCheck = true;
				    }
				});					
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg,  "string", getContext().getPackageName());
				Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg,
						Toast.LENGTH_LONG).show();
			}
		});		
	}	
}
