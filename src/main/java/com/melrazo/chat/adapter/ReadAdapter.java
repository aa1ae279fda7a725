/*
 * Supplies list rows for one post and its comments: row 0 is the post, built by initWriting, and
 * each later row is the comment at index position minus one in the list passed in. Rows read the
 * signed-in user from the application object to choose buttons, and load faces and photos through
 * the application's Volley image loader. Taps become calls on OnReadListener. The recommend tap
 * calls the server first, and only on success notifies the listener and raises the count held in
 * the post object. getView also asks the listener for more comments when it builds a row near the
 * end of the list.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.CommentInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.WritingInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class ReadAdapter extends BaseAdapter {
	 
    private Context context;
    LayoutInflater inflater;	      	    		
	private ApplicationSetting m_app = null;
	private WritingInfo m_WritingInfo;
	/**
	 * The same list object the caller passed in; rows index into it live on every bind.
	 */
	private ArrayList<CommentInfo> m_arrCommentInfo;
	private CommentInfo m_CommentInfo;
	private OnReadListener m_OnReadListener;
	private ImageLoader m_volleyImageLoader = null;
	
	/**
	 * getView and initWriting call these callbacks without a null check, except for the photo tap,
	 * so the adapter needs a non-null listener.
	 */
	public interface OnReadListener {
		public void onReadImage_Click(String p_ImageUrl);
		public void onReadRecommend_Click(int numWritingNo);
		public void onReadDelComment_Click(int p_CommentNo, int p_UserId);
		public void onReadMoveProfile_Click(UserInfo p_UserInfo);
		public void onReadAdd();
		public void onCommunityViewGift(UserInfo p_userInfo);
	}	
		
	public ReadAdapter(Context context, WritingInfo p_WritingInfo, ArrayList<CommentInfo> p_arrCommentInfo, OnReadListener l) {
		
		this.context = context;
		// Casts the application context, so the app must use ApplicationSetting as its Application
		// class; the image loader and the signed-in user both come from it.
		m_app = (ApplicationSetting)context.getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		m_WritingInfo = p_WritingInfo;
		m_arrCommentInfo = p_arrCommentInfo;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_OnReadListener = l;
	}
 
    public int getCount() {
        // Adds one row for the post at row 0; with no comments the count is 1 and only the post
        // shows.
        return m_arrCommentInfo.size() + 1;
    }
 
    public Object getItem(int position) {
        // Row 0 is the post, so positions shift by one: position 1 returns comment 0, and position
        // 0 has no comment behind it.
        return m_arrCommentInfo.get(position-1);
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Builds row 0 from the post and any other row from the comment at position minus one,
     * inflating a new view on each call, then may ask the listener for more rows.
     */
    public View getView(int position, View convertView, ViewGroup viewGroup) {
    	
    	final View p_view;
    	
    	if(position == 0){
    		p_view = initWriting();	
    	}else{
    		
	    	final CommentInfo w_CommentInfo = m_arrCommentInfo.get(position-1);
		    p_view = inflater.inflate(R.layout.item_comment, viewGroup, false);
		    
		    NetworkImageView imgUserImage = (NetworkImageView) p_view.findViewById(R.id.comt_img_face);
		    ImageView imgFlag = (ImageView) p_view.findViewById(R.id.comt_img_flag);
		    TextView txtNickName = (TextView) p_view.findViewById(R.id.comt_txt_nickname);
		    ImageView imgSex = (ImageView) p_view.findViewById(R.id.comt_img_sex);
		    TextView txtAge = (TextView) p_view.findViewById(R.id.comt_txt_age);
		    TextView txtRegTime = (TextView) p_view.findViewById(R.id.comt_txt_regtime);
		    TextView txtComment = (TextView) p_view.findViewById(R.id.comt_txt_comment);
		    ImageView btnProOrDel = (ImageView) p_view.findViewById(R.id.comt_btn_profile);
		    ImageView btngift = (ImageView)p_view.findViewById(R.id.comt_gift);
		    
		    // Picks the placeholder face shown while the URL loads or if it fails: a Sex of 0 gets
		    // the male face, any other value the female one.
		    if(w_CommentInfo.UserInfo.Sex == 0){
		    	imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
		    }else{
		    	imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
		    }
		    imgUserImage.setImageUrl(w_CommentInfo.UserInfo.ImageUrl, m_volleyImageLoader);
		    
		    // Looks up a drawable whose name is the flag code; getIdentifier returns 0 when no
		    // drawable has that name.
		    int flagCode = context.getResources().getIdentifier(w_CommentInfo.UserInfo.FlagCode,  "drawable", context.getPackageName());
			imgFlag.setImageResource(flagCode);	    
			txtNickName.setText(w_CommentInfo.UserInfo.NickName);
			
			// A comment carrying the gift marker shows the gift icon and only the text before the
			// first marker.
			if(w_CommentInfo.Comment.contains("####gift")){
				String[] arr = w_CommentInfo.Comment.split("####gift");
				btngift.setVisibility(View.VISIBLE);
				txtComment.setText(arr[0]);
			}else{
				btngift.setVisibility(View.GONE);
				txtComment.setText(w_CommentInfo.Comment);
			}
			
			// RegTime is in seconds; widening it to long before multiplying by 1000 gives
			// milliseconds without int overflow.
			txtRegTime.setText(Util.getTimeExpression(context, (long)(w_CommentInfo.RegTime) * (long)1000));
			
			// Unlike the placeholder above, only 1 counts as female here, and every other value
			// gets the male icon and colour.
			if(w_CommentInfo.UserInfo.Sex == 1){
				imgSex.setImageResource(R.drawable.msg_img_f);
				txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_f));
			}else{
				imgSex.setImageResource(R.drawable.msg_img_m);
				txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_m));
			}
			
			Calendar cal = Calendar.getInstance();
			int thisYear = cal.get(Calendar.YEAR);
			txtAge.setText(String.valueOf(thisYear - w_CommentInfo.UserInfo.Age));
			
			// Icon choice: a viewer who owns the post or wrote this comment sees the delete icon,
			// a comment by the post's author gets its own profile icon, and every other comment
			// gets the plain profile icon.
			if(m_WritingInfo.UserId == m_app.getMe().UserId){
				btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
			}else if(w_CommentInfo.UserInfo.UserId == m_app.getMe().UserId){
				btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
			}else if(w_CommentInfo.UserInfo.UserId == m_WritingInfo.UserId){
				btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pfthis);
			}else{
				btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pf);
			}
			
			// Tapping a face opens a profile only for commenters other than the post's author; the
			// author's face does nothing.
			imgUserImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(w_CommentInfo.UserInfo.UserId == m_WritingInfo.UserId){						
						
					}else{
						m_OnReadListener.onReadMoveProfile_Click(w_CommentInfo.UserInfo);	
					}
					
				}
			});	
			
			// The tap rules differ from the icon rules above: the post owner gets delete on any
			// comment only when their UserId is above 900, a comment's writer can always delete
			// it, the post author's comments do nothing, and others open the profile.
			btnProOrDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(m_WritingInfo.UserId == m_app.getMe().UserId && m_WritingInfo.UserId > 900){
						//내 게시글
						m_OnReadListener.onReadDelComment_Click(w_CommentInfo.No, w_CommentInfo.UserInfo.UserId);
					}else if (m_app.getMe().UserId == w_CommentInfo.UserInfo.UserId){
						//내가 적은 댓글
						m_OnReadListener.onReadDelComment_Click(w_CommentInfo.No, w_CommentInfo.UserInfo.UserId);
					}else if(w_CommentInfo.UserInfo.UserId == m_WritingInfo.UserId){
						//게시글 주인의 댓글 					
					}else{
						//다른유저의 댓글
						m_OnReadListener.onReadMoveProfile_Click(w_CommentInfo.UserInfo);
					}
				}
			});
	    	
    	};

        // Asks the listener for more once the row at position size minus one is built. With 5
        // comments that is position 4, the fourth comment; with none it never fires, and with
        // exactly one comment row 0 matches.
        if(m_arrCommentInfo.size()-1 == position){
        	m_OnReadListener.onReadAdd();
    	}

		return p_view;
		
    }

    /**
     * Inflates the post row without a parent, fills it from m_WritingInfo, and wires the photo,
     * recommend and gift taps.
     */
    private View initWriting(){
    	
    	final View p_view = inflater.inflate(R.layout.item_profile_read, null, false);
		
		TextView txtCategory = (TextView)p_view.findViewById(R.id.profile_read_category);
		NetworkImageView imgPhoto = (NetworkImageView)p_view.findViewById(R.id.profile_read_img);
		TextView txtContent = (TextView)p_view.findViewById(R.id.profile_read_content);
		TextView txtTime = (TextView)p_view.findViewById(R.id.profile_read_time);
		TextView txtRecommend = (TextView)p_view.findViewById(R.id.profile_read_recom);
		
		TextView txtComment = (TextView)p_view.findViewById(R.id.profile_read_comment);
		LinearLayout ll_btn_Commend = (LinearLayout)p_view.findViewById(R.id.profile_read_btn_commend);
		
		LinearLayout ll_btn_Gift = (LinearLayout)p_view.findViewById(R.id.cmumain_read_btn_gift);

		txtCategory.setText("[" + checkCategory(m_WritingInfo.Category) + "]");
		
		// Hides the photo when the URL is empty or a single space, so a blank URL never reaches
		// the loader.
		if(m_WritingInfo.ImageUrl.isEmpty() || "".equals(m_WritingInfo.ImageUrl) || " ".equals(m_WritingInfo.ImageUrl)){
			imgPhoto.setVisibility(View.GONE);
		}else{
			imgPhoto.setImageUrl(m_WritingInfo.ImageUrl, m_volleyImageLoader);
			imgPhoto.setVisibility(View.VISIBLE);
		}
		
		if(m_WritingInfo.Content.isEmpty() || "".equals(m_WritingInfo.Content) || " ".equals(m_WritingInfo.Content)){
			txtContent.setVisibility(View.GONE);
		}else{
			txtContent.setVisibility(View.VISIBLE);
			txtContent.setText(m_WritingInfo.Content);
		}
		
		txtTime.setText(Util.getTimeExpression(context, (long)(m_WritingInfo.Time) * (long)1000));
		txtRecommend.setText(Integer.toString(m_WritingInfo.Recommends));
		txtComment.setText(Integer.toString(m_WritingInfo.Comments));
		
		// Own posts hide the recommend and gift buttons.
		if(m_app.getMe().UserId == m_WritingInfo.UserId){
			ll_btn_Commend.setVisibility(View.GONE);
			ll_btn_Gift.setVisibility(View.GONE);
		}else{
			ll_btn_Commend.setVisibility(View.VISIBLE);
			ll_btn_Gift.setVisibility(View.VISIBLE);
		}
		
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(m_OnReadListener != null){
					m_OnReadListener.onReadImage_Click(m_WritingInfo.ImageUrl);
				}
			}
		});
		
		ll_btn_Commend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is told once the server call succeeds, so its reload of the
				// comments is not cancelled by the recommend request.
				m_app.getWeb().recommendPost(
						context,
						m_app.getMe().UserId, 
						m_WritingInfo.No, 
						new Net.OnResponseListener() {
							
							@Override
							public void onSuccess(Net.ResponseResult p_result) {
								m_OnReadListener.onReadRecommend_Click(m_WritingInfo.No);
								// Raises the count by one without re-reading the server, so 4
								// recommends show as 5 right after success.
								m_WritingInfo.Recommends = m_WritingInfo.Recommends + 1;
								txtRecommend.setText(Integer.toString(m_WritingInfo.Recommends));
							}
							
							@Override
							public void onFailure(int p_ErrCode, String p_strErrorMsg) {
								// the server error message is the name of a string resource
								int serverErrCode = context.getResources().getIdentifier(p_strErrorMsg,"string", context.getPackageName());
								// Shows the resource string when one was found, otherwise the raw
								// server text.
								Toast.makeText(
										context, 
										serverErrCode != 0 ? context.getString(serverErrCode) : p_strErrorMsg, 
										Toast.LENGTH_LONG).show();
								
							}
						});
				
			}
		});
		
		ll_btn_Gift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener takes a UserInfo, so one is built from the author fields stored on
				// the post.
				UserInfo userinfo = new UserInfo();
				userinfo.UserId = m_WritingInfo.UserId;
				userinfo.Sex = m_WritingInfo.Sex;
				userinfo.VipLevel = m_WritingInfo.VipLevel;
				userinfo.NickName = m_WritingInfo.NickName;
				userinfo.ImageUrl = m_WritingInfo.UserImage;
				m_OnReadListener.onCommunityViewGift(userinfo);
			}
		});
		
		return p_view;
    }

    /**
     * Maps categories 1 to 9 to their strings; 0, negative values and anything above 9 fall back
     * to the category_01 text.
     */
    private String checkCategory(int p_Category){

    	String w_Category = context.getString(R.string.category_01);
    	
    	switch(p_Category){
    	case 1:
    		w_Category = context.getString(R.string.category_01);
    		break;
    	case 2:
    		w_Category = context.getString(R.string.category_02);
    		break;
    	case 3:
    		w_Category = context.getString(R.string.category_03);
    		break;
    	case 4:
    		w_Category = context.getString(R.string.category_04);
    		break;
    	case 5:
    		w_Category = context.getString(R.string.category_05);
    		break;
    	case 6:
    		w_Category = context.getString(R.string.category_06);
    		break;  
    	case 7:
    		w_Category = context.getString(R.string.category_07);
    		break;
    	case 8:
    		w_Category = context.getString(R.string.category_08);
    		break;
    	case 9:
    		w_Category = context.getString(R.string.category_09);
    		break;  
    	}

    	return w_Category;
    }
    
}
