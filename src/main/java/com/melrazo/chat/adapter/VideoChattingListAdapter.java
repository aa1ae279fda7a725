/*
 * Builds the text-chat rows shown during a video call and picks the layout by sender: entries from
 * the signed-in user use the "me" layout, and entries from others use the "you" layout, which adds
 * a nickname. Each row shows either its message text or, when Message is null, a thumbnail of its
 * image. Tapping the thumbnail passes the full image URL to OnVideoChattingListener. getTimeChange
 * formats each entry's time as a time of day.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.VideoChattingInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class VideoChattingListAdapter extends BaseAdapter {

	private Context context;
	LayoutInflater inflater;
	/**
	 * The list passed in by the caller, read on every bind.
	 */
	private ArrayList<VideoChattingInfo> m_ChatList;
	private OnVideoChattingListener m_OnVideoChattingListener;
	private ApplicationSetting m_app = null;
	private ImageLoader m_volleyImageLoader = null;
	
	public interface OnVideoChattingListener {
		public void onVideoSticker(String p_strImageUrl);
		public void onVideoMsg(UserInfo p_UserInfo);
	}
	
	public VideoChattingListAdapter(Context p_context, ArrayList<VideoChattingInfo> p_ChatList, OnVideoChattingListener p_listener) {
		
		context = p_context;
		m_app = (ApplicationSetting)context.getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		m_ChatList = p_ChatList;
		m_OnVideoChattingListener = p_listener;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return m_ChatList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_ChatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		// Inflates a fresh view for every row because the two layouts differ; convertView is
		// returned as-is only when another user's entry has neither text nor image.
		final VideoChattingInfo w_ChattingInfo = m_ChatList.get(position);
		
		if(w_ChattingInfo.Userinfo.UserId == m_app.getMe().UserId){
			convertView = inflater.inflate(R.layout.item_videochatmsg_me, viewGroup, false);
			
			TextView w_txtMsg = (TextView)convertView.findViewById(R.id.videochat_msg_me_txt);
			TextView w_txtDate = (TextView)convertView.findViewById(R.id.videochat_msg_me_txtdate);
			NetworkImageView w_Image = (NetworkImageView)convertView.findViewById(R.id.videochat_msg_me_image);
			
			// Text wins: an entry with both a message and an image shows only the text.
			if(w_ChattingInfo.Message != null){
				w_Image.setVisibility(View.GONE);
				w_txtMsg.setText(w_ChattingInfo.Message);
				w_txtDate.setText(getTimeChange(w_ChattingInfo.Time));
				w_txtMsg.setVisibility(View.VISIBLE);
			}else{
				w_txtMsg.setVisibility(View.GONE);
				w_txtDate.setText(getTimeChange(w_ChattingInfo.Time));
				// small image: same path with "s_" before the file name
				String[] s_arrImage = w_ChattingInfo.ImageUrl.split("/");
				String imgUrl = "";
				// Rebuilds the URL piece by piece, adding "/" after every piece except the last
				// and "s_" before the last, so "img/2/a.jpg" becomes "img/2/s_a.jpg"; a URL ending
				// in "/" loses that ending because split drops trailing empty strings.
				for(int indexNum = 0; s_arrImage.length > indexNum; indexNum++){
					if((s_arrImage.length-1) > indexNum){
						imgUrl += s_arrImage[indexNum]+"/";
					}
					else{
						imgUrl += "s_"+s_arrImage[indexNum];
					}
				}
				w_Image.setImageUrl(imgUrl, m_volleyImageLoader);
				w_Image.setVisibility(View.VISIBLE);
				w_Image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the full-size URL, not the thumbnail.
						m_OnVideoChattingListener.onVideoSticker(w_ChattingInfo.ImageUrl);
					}
				});
			}	
			
		}else{
			// An entry from another user with neither text nor image gets no view of its own.
			if(w_ChattingInfo.Message != null || w_ChattingInfo.ImageUrl != null){
				convertView = inflater.inflate(R.layout.item_videochatmsg_you, viewGroup, false);
				
				TextView w_txtNickName = (TextView)convertView.findViewById(R.id.videochat_msg_you_nickname);
				TextView w_txtMsg = (TextView)convertView.findViewById(R.id.videochat_msg_you_txt);
				TextView w_txtDate = (TextView)convertView.findViewById(R.id.videochat_msg_you_txtdate);
				NetworkImageView w_Image = (NetworkImageView)convertView.findViewById(R.id.videochat_msg_you_image);
				
				w_txtNickName.setText(w_ChattingInfo.Userinfo.NickName);
				
				if(w_ChattingInfo.Message != null){
					w_Image.setVisibility(View.GONE);
					w_txtMsg.setText(w_ChattingInfo.Message);
					w_txtDate.setText(getTimeChange(w_ChattingInfo.Time));
					w_txtMsg.setVisibility(View.VISIBLE);
					
				}else{
					w_txtMsg.setVisibility(View.GONE);
					w_txtDate.setText(getTimeChange(w_ChattingInfo.Time));
					// Builds the same thumbnail path as for own messages, with "s_" before the
					// last path segment.
					String[] s_arrImage = w_ChattingInfo.ImageUrl.split("/");
					String imgUrl = "";
					for(int indexNum = 0; s_arrImage.length > indexNum; indexNum++){
						if((s_arrImage.length-1) > indexNum){
							imgUrl += s_arrImage[indexNum]+"/";
						}
						else{
							imgUrl += "s_"+s_arrImage[indexNum];
						}
					}
					w_Image.setImageUrl(imgUrl, m_volleyImageLoader);
					w_Image.setVisibility(View.VISIBLE);
					w_Image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							m_OnVideoChattingListener.onVideoSticker(w_ChattingInfo.ImageUrl);
						}
					});
				}	
                
			}
		}
		
		return convertView;
	}

	/**
	 * Formats epoch milliseconds as a time of day in the device's locale and clock style, without
	 * the date.
	 */
	public String getTimeChange(long p_time){
		
		int flags = 0;
	    flags |= DateUtils.FORMAT_SHOW_TIME; //시 분표시
		String strDate = DateUtils.formatDateTime(context, p_time, flags);
		
		return strDate;
	}
	
}
