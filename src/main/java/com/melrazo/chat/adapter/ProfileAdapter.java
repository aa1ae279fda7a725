/*
 * A ListView adapter that shows one user's profile as a header row at position 0 and that user's
 * writings as the rows after it. getView builds a new view for every row and ignores convertView,
 * so initProfile runs, and starts its two web requests, each time the header row is drawn. Those
 * requests fill the header's views when they finish. All button taps are passed on to the
 * OnProfileListener supplied by the caller. like_cnt and txtlike tie the like-count request to
 * onProfileLike_Reload, and the public counter no decides when getView asks the listener for more
 * writings.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.WritingInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.PhotoHistoryActivity;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ProfileAdapter extends BaseAdapter {

	private ApplicationSetting m_app			= null;
	private Context context;
	LayoutInflater inflater;

	
	private OnProfileListener m_OnProfileListener = null;
	private UserInfo m_UserInfo = null;
	private ArrayList<WritingInfo> m_arrWritingInfo;
	private ImageLoader m_volleyImageLoader = null;
	/**
	 * Friend value read from the local database by checkFriend; any value above 0 gives the header
	 * the "already friend" button text.
	 */
	private int isFriend = 0;
	private boolean isBlock = false;
	private String version;
	/**
	 * Adapter position at which the next page of writings is requested; it starts at 9 and grows
	 * by 10 after each request.
	 */
	public		int			no					= 9;
	
	/**
	 * Like count from the getUserLike response, raised by one locally in onProfileLike_Reload.
	 */
	private int like_cnt;
	/**
	 * Assigned only in initProfile, so it points at the like TextView of the most recently built
	 * header.
	 */
	TextView txtlike;
    public ProfileAdapter(Context context, UserInfo p_UserInfo, ArrayList<WritingInfo> p_arrWritingInfo,
						  OnProfileListener p_OnProfileListener){
    	this.context 		= context;
    	m_app 				= (ApplicationSetting)context.getApplicationContext();
    	m_volleyImageLoader = m_app.getImageLoader();
    	m_UserInfo 			= p_UserInfo;
    	m_arrWritingInfo	= p_arrWritingInfo;
    	inflater 			= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	m_OnProfileListener	= p_OnProfileListener;
	}
    @Override
    public int getCount() {
        // The extra row is the profile header, so an empty writing list still shows one row.
        return m_arrWritingInfo.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Subtracts the header row: adapter position 1 maps to writing index 0.
        return m_arrWritingInfo.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

    	View view;
		// The header is rebuilt from scratch each time; no earlier view is reused.
		if(position == 0){
            view = initProfile();
        }else{

			final WritingInfo w_WritingInfo = m_arrWritingInfo.get(position - 1);
			// Copies the profile owner's nickname into the writing, so listeners that receive this
			// WritingInfo can show it.
			w_WritingInfo.NickName = m_UserInfo.NickName;
			view 					= inflater.inflate(R.layout.item_profile_writing, viewGroup, false);
			final LinearLayout llContent	= (LinearLayout)view.findViewById(R.id.profile_ll_content);
			NetworkImageView imgPhoto		= (NetworkImageView)view.findViewById(R.id.profile_wr_img);
			ImageView imagePhoto			= (ImageView)view.findViewById(R.id.profile_wr_img2);
			TextView txtCategory		= (TextView)view.findViewById(R.id.profile_wr_category);
			TextView txtContent 		= (TextView)view.findViewById(R.id.profile_wr_content);
			TextView txtTime 			= (TextView)view.findViewById(R.id.profile_wr_time);
			TextView txtRecommend 		= (TextView)view.findViewById(R.id.profile_wr_recom);
			TextView txtComment 		= (TextView)view.findViewById(R.id.profile_wr_comment);
			LinearLayout llMe			= (LinearLayout)view.findViewById(R.id.profile_ll_mebtn);
			LinearLayout llOther		= (LinearLayout)view.findViewById(R.id.profile_ll_otherbtn);
			LinearLayout btnCommentMe	= (LinearLayout)view.findViewById(R.id.profile_btn_comment_me);
			LinearLayout btnDelete		= (LinearLayout)view.findViewById(R.id.profile_btn_del);
			LinearLayout btnRecommend	= (LinearLayout)view.findViewById(R.id.profile_btn_recommend);
			LinearLayout btnCommentOther= (LinearLayout)view.findViewById(R.id.profile_btn_comment_other);

			if(!w_WritingInfo.ImageUrl.isEmpty() && !"".equals(w_WritingInfo.ImageUrl) && !" ".equals(w_WritingInfo.ImageUrl)){
				// Status 8 shows the approval placeholder in the second ImageView instead of
				// loading the server image.
				if(w_WritingInfo.Status == 8) {
					imagePhoto.setImageResource(R.drawable.photo_approval);
					imagePhoto.setVisibility(View.VISIBLE);
				}

				else {

					// Thumbnail URL: same path with the file name prefixed by "s_"
					String[] s_arrImage = w_WritingInfo.ImageUrl.split("/");
					String result = "";
					for (int indexNum = 0; s_arrImage.length > indexNum; indexNum++) {
						if (s_arrImage.length - 1 > indexNum)
							result += s_arrImage[indexNum] + "/";
						else
							result += "s_" + s_arrImage[indexNum];
					}

					imgPhoto.setImageUrl(result, m_volleyImageLoader);
					imgPhoto.setVisibility(View.VISIBLE);
				}
			}else{
				imgPhoto.setVisibility(View.GONE);
			}

			// Unknown category numbers fall back to category_01 inside checkCategory.
			txtCategory.setText("[" + checkCategory(w_WritingInfo.Category) + "]" );
			if(!w_WritingInfo.Content.isEmpty() && !"".equals(w_WritingInfo.Content) && !" ".equals(w_WritingInfo.Content)){
				txtContent.setVisibility(View.VISIBLE);
				txtContent.setText(w_WritingInfo.Content);
			}else{
				txtContent.setVisibility(View.GONE);
			}
			// Time holds seconds; the long literal makes the multiplication run in long
			// arithmetic, so large values don't overflow int before the conversion to
			// milliseconds.
			txtTime.setText(Util.getTimeExpression(context, w_WritingInfo.Time * 1000L ));
			txtRecommend.setText(Integer.toString(w_WritingInfo.Recommends));
			txtComment.setText(Integer.toString(w_WritingInfo.Comments));
			// The viewer's own writings show the comment and delete buttons; other users' writings
			// show the recommend and comment buttons.
			if(w_WritingInfo.UserId == m_app.getMe().UserId){
				llMe.setVisibility(View.VISIBLE);
				llOther.setVisibility(View.GONE);
			}else{
				llMe.setVisibility(View.GONE);
				llOther.setVisibility(View.VISIBLE);
			}
			
			/* 게시물 클릭 */
			llContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position passed on counts the header row, so the listener's writing
					// index is position minus one.
					m_OnProfileListener.onProfileContent_Click(w_WritingInfo, position);
				}
			});
			/* 게시물 댓글 */
			btnCommentMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_OnProfileListener.onProfileContent_Click(w_WritingInfo, position);
				}
			});
			/* 게시물 삭제 */
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete passes only the writing number, not the position, so the listener
					// must find the row itself.
					m_OnProfileListener.onProfileDelete_Click(w_WritingInfo.No);
				}
			});
			/* 게시물 추천 */
			btnRecommend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recommend passes the writing number and the adapter position, so the
					// listener can update that row's count.
					m_OnProfileListener.onProfileRecommend_Click(w_WritingInfo.No, position);
				}
			});
			/* 게시물 댓글 */
			btnCommentOther.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_OnProfileListener.onProfileContent_Click(w_WritingInfo, position);
				}
			});
        }    
	    // Fires when the drawn row's position equals both size minus 1 and no. With 10 writings
	    // and no at 9, position 9 (writing index 8) calls onProfileAdd. This check also runs for
	    // the header row.
	    if( (m_arrWritingInfo.size() - 1) == position && position == no ){
	    	m_OnProfileListener.onProfileAdd();
	    	// Moving the threshold on stops the same row from asking again each time it is
	    	// redrawn; the next request is expected at position 19.
	    	no +=10;
	    }
        return view;
    }
    
	private void checkFriend(){
		// Synchronous database lookup for the profile owner, run from initProfile only when the
		// viewer is someone else.
		isFriend = m_app.getDbManager().isFriendUser( m_UserInfo.UserId );
	}
	
	private void checkBlock(){
		isBlock = m_app.getDbManager().isBlockUser( m_UserInfo.UserId );
	}    
    
	/**
	 * Inflated without a parent. The views found here are captured by the asynchronous callbacks
	 * below, which write into this header instance once their responses arrive.
	 */
	private View initProfile(){
		
		View p_view											= inflater.inflate(R.layout.item_profile_profile, null, false);
		CircleImageView imgUserImage						= (CircleImageView)p_view.findViewById(R.id.pro_img_face);
		ImageView imgVipLevel								= (ImageView)p_view.findViewById(R.id.pro_viplevel);
		ImageView imgFlag									= (ImageView)p_view.findViewById(R.id.pro_flag);
		TextView txtCategory								= (TextView)p_view.findViewById(R.id.pro_txt_category);
		TextView txtNickName								= (TextView)p_view.findViewById(R.id.pro_txt_nickname);
		TextView txtMotto									= (TextView)p_view.findViewById(R.id.pro_txt_motto);
		ImageView imgSex									= (ImageView)p_view.findViewById(R.id.pro_icon_sex);
		TextView txtAge										= (TextView)p_view.findViewById(R.id.pro_txt_age);
		TextView txtHeart									= (TextView)p_view.findViewById(R.id.pro_txt_heart);
		txtlike								= (TextView)p_view.findViewById(R.id.pro_txt_like);
		final TextView txtImageCount = (TextView) p_view.findViewById(R.id.image_count);
		final LinearLayout imageCountLayout = (LinearLayout) p_view.findViewById(R.id.image_count_layout);
		final ImageView homeImage = (ImageView) p_view.findViewById(R.id.home_img);
		// Fetches the owner's like count. On success the count is stored in like_cnt and shown; on
		// failure the text keeps its layout value.
		m_app.getWeb().getUserLike(context, m_UserInfo.UserId, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				// The like count arrives in the videoIndex field of this response type.
				Net.VideoLogIndex w_result =  (Net.VideoLogIndex)p_result;
				like_cnt = w_result.videoIndex;
				txtlike.setText(""+like_cnt);
			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
			}
		});



		if( !m_UserInfo.ImageUrl.isEmpty() && !"".equals(m_UserInfo.ImageUrl) && !" ".equals(m_UserInfo.ImageUrl)){
			Picasso.with(context).load( m_UserInfo.ImageUrl ).noFade().into(imgUserImage);
		}else{
			// With no usable profile image, Sex 1 selects the user_face_f drawable and any other
			// value selects user_face_m.
			if( m_UserInfo.Sex == 1 ){
				imgUserImage.setImageResource(R.drawable.user_face_f);
			}else{
				imgUserImage.setImageResource(R.drawable.user_face_m);
			}
		}

		imgUserImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the photo history with a single entry for the current image. A URL
				// containing "photo_approval" is marked with status 0, any other URL with status
				// 1.
				if (m_UserInfo.ImageUrl != null && !m_UserInfo.ImageUrl.trim().isEmpty()) {
					Net.UserImage currentUserImage = new Net.UserImage();
					currentUserImage.image = m_UserInfo.ImageUrl;
					if (m_UserInfo.ImageUrl.contains("photo_approval"))
						currentUserImage.imageStatus = 0;
					else
						currentUserImage.imageStatus = 1;
					List<Net.UserImage> userImages = new ArrayList<Net.UserImage>();
					userImages.add(currentUserImage);
					Intent intent = new Intent(context, PhotoHistoryActivity.class);
					intent.putExtra("UserImageList", (Serializable) userImages);
					intent.putExtra("UserInfo", m_UserInfo);
					context.startActivity(intent);
				}
			}
		});

		// Sends both the profile owner's id and the viewer's id; the response fills the home
		// image, the motto text and the "+N" badge.
		m_app.getWeb().getUserImageList(context, m_UserInfo.UserId, m_app.getMe().UserId, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				final Net.UserImageList userImageList = (Net.UserImageList) p_result;

				// The badge counts photos beyond the first one: a count of 4 shows "+3". Otherwise
				// the badge keeps its layout visibility.
				if (userImageList.count > 1) {
					txtImageCount.setText(String.format(Locale.US, "+%d", userImageList.count - 1));
					imageCountLayout.setVisibility(View.VISIBLE);
				}

				if (!userImageList.userImages.isEmpty()) {

					final List<Net.UserImage> userImages = new ArrayList<Net.UserImage>();
					// Skips entries whose image and new_image are both the literal text "null";
					// entries with only one of them set are kept.
					for (Net.UserImage userImage : userImageList.userImages){
						if (userImage.image.equals("null") && userImage.new_image.equals("null"))
							continue;
						userImages.add(userImage);
					}

					View.OnClickListener homeImageClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(context, PhotoHistoryActivity.class);
							intent.putExtra("UserImageList", (Serializable) userImages);
							intent.putExtra("UserInfo", m_UserInfo);
							intent.putExtra("PhotoCount", userImageList.count);
							intent.putExtra("MyPhotoCount", userImageList.mycount);
							context.startActivity(intent);
						}
					};
					// Every entry was filtered out. The owner gets an invitation to add a photo
					// and a tap that opens profile editing; others get the default background and
					// no tap action.
					if (userImages.isEmpty()) {
						if (m_app.getMe().UserId == m_UserInfo.UserId) {
							txtMotto.setText(context.getString(R.string.profile_no_photo));
							homeImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									m_OnProfileListener.onProfileEdit_Click();
								}
							});
						} else {
							txtMotto.setText(context.getString(R.string.profile_no_photo_you));
							homeImage.setImageResource(R.drawable.bg_home_default);
							homeImage.setOnClickListener(null);
						}
					} else if (userImages.get(0).imageStatus == 1) {
						txtMotto.setText(m_UserInfo.Motto);
						Picasso.with(context).load(userImages.get(0).image).error(R.drawable.image_not_found).into(homeImage);
						homeImage.setOnClickListener(homeImageClickListener);
					} else if (userImages.get(0).imageStatus == 0 && !userImages.get(0).new_image.equals("null")) {
						txtMotto.setText(m_UserInfo.Motto);
						homeImage.setImageResource(R.drawable.photo_approval);
						homeImage.setOnClickListener(homeImageClickListener);
					}
				}
				else {
					// The server returned no entries. The default background is set for every
					// viewer here, not only for others as in the filtered case.
					homeImage.setImageResource(R.drawable.bg_home_default);
					if (m_app.getMe().UserId == m_UserInfo.UserId) {
						txtMotto.setText(context.getString(R.string.profile_no_photo));
						homeImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								m_OnProfileListener.onProfileEdit_Click();
							}
						});
					} else {
						txtMotto.setText(context.getString(R.string.profile_no_photo_you));
						homeImage.setImageResource(R.drawable.bg_home_default);
						homeImage.setOnClickListener(null);
					}
				}
			}
			@Override
			public void onFailure(int p_intErrCode, String p_strErrorMsg) {
			}
		});

		
		// Levels 1 to 4 pick a badge drawable; any other value hides the badge.
		switch(m_UserInfo.VipLevel){
		/* 브론즈 */
		case 1:
			imgVipLevel.setImageResource(R.drawable.level_bronze);
			imgVipLevel.setVisibility(View.VISIBLE);
			break;
		/* 실버 */
		case 2:
			imgVipLevel.setImageResource(R.drawable.level_silver);
			imgVipLevel.setVisibility(View.VISIBLE);
			break;
		/* 골드 */
		case 3:
			imgVipLevel.setImageResource(R.drawable.level_gold);
			imgVipLevel.setVisibility(View.VISIBLE);
			
			break;
		/* 다이아 */
		case 4:
			imgVipLevel.setImageResource(R.drawable.level_dia);
			imgVipLevel.setVisibility(View.VISIBLE);
			break;
		default :
			imgVipLevel.setVisibility(View.GONE);
			break;		
		}
		
		// Looks up a drawable whose resource name equals FlagCode. getIdentifier returns 0 when no
		// drawable of that name exists.
		int flagCode = context.getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", context.getPackageName());
		imgFlag.setImageResource(flagCode);
		
		txtCategory.setText( checkCategory(m_UserInfo.Category));
		txtNickName.setText( m_UserInfo.NickName );
		
		if( m_UserInfo.Sex == 0 ){
			imgSex.setImageResource(R.drawable.msg_img_m);
		}else{
			imgSex.setImageResource(R.drawable.msg_img_f);
		}
		
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// Shows the current calendar year minus Age, so Age is treated as a birth year.
		txtAge.setText(String.valueOf(thisYear - m_UserInfo.Age));
		// CallHeart is shown as a per-minute amount.
		txtHeart.setText("(" + String.valueOf( m_UserInfo.CallHeart ) + "/min)");
		
		LinearLayout llProfileNotMe		= (LinearLayout)p_view.findViewById(R.id.pro_ll_notme);
		LinearLayout llProfileMe		= (LinearLayout)p_view.findViewById(R.id.pro_ll_me);
		
		ImageView btnProfileEdit		= (ImageView)p_view.findViewById(R.id.pro_btn_edit);
		ImageView btnMsg				= (ImageView)p_view.findViewById(R.id.pro_btn_msg);
		TextView btnFriend				= (TextView)p_view.findViewById(R.id.pro_btn_friend);
		ImageView btnBlock				= (ImageView)p_view.findViewById(R.id.pro_btn_block);
		LinearLayout btnVideo			= (LinearLayout)p_view.findViewById(R.id.pro_btn_video);
		LinearLayout btnVideoTollFree	= (LinearLayout)p_view.findViewById(R.id.pro_btn_videotollfree);

		ImageView btnlike 		= (ImageView)p_view.findViewById(R.id.pro_btn_like);
		
		// On one's own profile the message button becomes a write button and the like button gets
		// no tap action.
		if(m_app.getMe().UserId == m_UserInfo.UserId) {
			llProfileMe.setVisibility(View.VISIBLE);
			llProfileNotMe.setVisibility(View.GONE);
			btnMsg.setImageResource(R.drawable.pro_btn_write);
			btnMsg.setVisibility(View.VISIBLE);
			btnlike.setOnClickListener(null);
		}else {

			btnlike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_OnProfileListener.onProfileLike_Click(m_UserInfo);
				}
			});
			btnMsg.setImageResource(R.drawable.pro_btn_msg);
			// Friend and block states come from the local database and are read only for other
			// users' profiles.
			checkFriend();
			// 친구
			if (isFriend > 0) {
				btnFriend.setText(context.getString(R.string.msguser_friend_d));
			}else{
				btnFriend.setText(context.getString(R.string.msguser_friend));
			}
			checkBlock();

			// ChatStatus 1 hides both video buttons. This branch does not set the message
			// visibility or the block icon, so they keep their layout values.
			if (m_UserInfo.ChatStatus == 1) {
				btnVideo.setVisibility(View.GONE);
				btnVideoTollFree.setVisibility(View.GONE);
			} else {
				if (isBlock) {
					btnMsg.setVisibility(View.GONE);
					btnVideo.setVisibility(View.GONE);
					btnVideoTollFree.setVisibility(View.GONE);
					btnBlock.setImageResource(R.drawable.pro_btn_unblock);
				} else {
					btnMsg.setVisibility(View.VISIBLE);
					if (m_UserInfo.VideoState == 0) {
						btnVideo.setVisibility(View.GONE);
						btnVideoTollFree.setVisibility(View.GONE);
					} else {
						btnVideo.setVisibility(View.VISIBLE);
						btnVideoTollFree.setVisibility(View.VISIBLE);
					}
					btnBlock.setImageResource(R.drawable.pro_btn_block);
				}
				/* 여자일때만 */
				if (m_UserInfo.Sex == 1) {
					// Runs after the block and VideoState branch and overrides its toll-free
					// setting: hidden for a profile with Sex 1, and otherwise shown only when the
					// viewer's Sex is not 0, the owner is not blocked and VideoState is not 0.
					btnVideoTollFree.setVisibility(View.GONE);
				} else {
					if (m_app.getMe().Sex == 0 || isBlock || m_UserInfo.VideoState == 0) {
						btnVideoTollFree.setVisibility(View.GONE);
					} else {
						btnVideoTollFree.setVisibility(View.VISIBLE);
					}
				}
			}
			llProfileMe.setVisibility(View.GONE);
			llProfileNotMe.setVisibility(View.VISIBLE);
		}
		
		btnProfileEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_OnProfileListener.onProfileEdit_Click();
			}
		});
		
		// One button serves two actions, chosen by the same owner check that set its icon above.
		btnMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_app.getMe().UserId == m_UserInfo.UserId) {
					m_OnProfileListener.onProfileWrite_Click();
				}else {
					m_OnProfileListener.onProfileMsg_Click();
				}
			}
		});
		
		btnFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_OnProfileListener.onProfileFriend_Click();
			}
		});
		
		btnBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_OnProfileListener.onProfileBlock_Click();
			}
		});
		
		btnVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_OnProfileListener.onProfileVideo_Click();
			}
		});

		
		btnVideoTollFree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_OnProfileListener.onProfileVideoTollFree_Click();
			}
		});
		
		return p_view;
	}




	/**
	 * Adds one locally instead of asking the server again. It uses txtlike, which is set only once
	 * initProfile has run, and it updates only the most recently built header.
	 */
	public void onProfileLike_Reload(){
		like_cnt++;
		txtlike.setText("" + like_cnt);
	}
	
	private String checkCategory(int p_Category){
		
		// Numbers outside 1 to 9, such as 0 or 10, keep this category_01 default.
		String w_Category = context.getString( R.string.category_01 );
		switch(p_Category){
			case 1: w_Category = context.getString( R.string.category_01 ); break;
			case 2: w_Category = context.getString( R.string.category_02 ); break;
			case 3: w_Category = context.getString( R.string.category_03 ); break;
			case 4: w_Category = context.getString( R.string.category_04 ); break;
			case 5: w_Category = context.getString( R.string.category_05 ); break;
			case 6: w_Category = context.getString( R.string.category_06 ); break;
			case 7: w_Category = context.getString( R.string.category_07 ); break;
			case 8: w_Category = context.getString( R.string.category_08 ); break;
			case 9: w_Category = context.getString( R.string.category_09 ); break;
		}
		return w_Category;
	}
	
	/* 리스너 */
    public interface OnProfileListener{
    	public void onProfileEdit_Click();
    	public void onProfileWrite_Click();
    	public void onProfileMsg_Click();
    	public void onProfileFriend_Click();
    	public void onProfileBlock_Click();
    	public void onProfileVideo_Click();
		public void onProfileVideoTollFree_Click();
		/**
		 * p_intPosition is the adapter position, so it includes the header row.
		 */
		public void onProfileContent_Click(WritingInfo p_WritingInfo, int p_intPosition);
    	public void onProfileLike_Click(UserInfo p_UserInfo);
    	public void onProfileDelete_Click(int p_intNo);
    	/**
    	 * Gets the writing number and the adapter position of the tapped row.
    	 */
    	public void onProfileRecommend_Click(int p_intNo, int p_intPosition);
    	/**
    	 * Called from getView when the paging threshold in no is reached.
    	 */
    	public void onProfileAdd();
    }             
}
