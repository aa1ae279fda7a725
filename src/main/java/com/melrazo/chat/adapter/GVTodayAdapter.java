/*
 * Binds UserInfo records to item_today_gv grid cells showing photo, nickname, age and a sex icon,
 * with an overlay mask chosen from ChatStatus and VideoState. Like the main grid, it recycles
 * cells through convertView and passes cell taps to OnGVTodayListener. Unlike the main grid, the
 * load-more callback onList_Add_today fires on every bind of the last position, without consulting
 * the no counter.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class GVTodayAdapter extends BaseAdapter {

	LayoutInflater inflater;
	private Context context;
	private ArrayList<UserInfo> arrUserInfo;
	private ApplicationSetting m_app = null;
	private OnGVTodayListener m_GVTodayListener = null;
	public int no = 29;

	private ImageLoader m_volleyImageLoader = null;
	
	public GVTodayAdapter(Context context, ArrayList<UserInfo> userinfo,
			OnGVTodayListener p_GVTodayListener) {
		this.context = context;
		m_app = (ApplicationSetting) context.getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		arrUserInfo = userinfo;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_GVTodayListener = p_GVTodayListener;

	}

	public int getCount() {
		return arrUserInfo.size();
	}

	public Object getItem(int position) {
		return arrUserInfo.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A reused cell still holds an earlier user's content, so each shown field is bound again
		// on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_today_gv,
					viewGroup, false);
		}

		final UserInfo  userInfo = arrUserInfo.get(position);

		if (null != userInfo) {
			NetworkImageView imgUserImage = (NetworkImageView) convertView
					.findViewById(R.id.gv_img_face);
			TextView txNick = (TextView) convertView.findViewById(R.id.gv_nick);
			ImageView today_img_user_mask = (ImageView) convertView
					.findViewById(R.id.today_img_user_mask);
			TextView txtAge = (TextView)convertView.findViewById(R.id.gv_txt_age);
			ImageView imgSex = (ImageView)convertView.findViewById(R.id.gv_img_sex);
					
			// The placeholder face treats 0 as male and any other value as female, while the sex
			// icon below treats only 1 as female.
			if (userInfo.Sex == 0) {
				imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
			} else {
				imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
			}
		
			imgUserImage.setImageUrl(userInfo.ImageUrl, m_volleyImageLoader);
			
			txNick.setText(userInfo.NickName);
			
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			// The number shown is the current calendar year minus the Age field.
			txtAge.setText(String.valueOf(year - userInfo.Age));

			if(userInfo.Sex ==1){
				imgSex.setImageResource(R.drawable.msg_img_f);
				txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_f));
			}else{
				imgSex.setImageResource(R.drawable.msg_img_m);
				txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_m));
			}
			// The mask is only shown when ChatStatus is not 1. Otherwise it is cleared so a
			// recycled cell does not keep the mask it had before.
			if (userInfo.ChatStatus != 1 ) {

				// For a masked cell, VideoState 0 picks today_mask and any other value picks
				// menu_mask_on.
				if (userInfo.VideoState == 0)
					today_img_user_mask.setImageResource(R.drawable.today_mask);
				else
					today_img_user_mask.setImageResource(R.drawable.menu_mask_on);
			} else {
				today_img_user_mask.setImageDrawable(null);
			}
		}

		// Each bind replaces the cell's click handler, so the closure reports this row's user
		// rather than one the recycled cell showed before.
		if (null != m_GVTodayListener) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					m_GVTodayListener.onList_Click_today(userInfo);

				}
			});
		}

		// 마지막 항목까지 보면 더 불러오기 위해서.
		if (arrUserInfo.size() - 1 == position) {
			// This runs on every bind of the last position, including when the grid scrolls back
			// to it. The listener can therefore receive repeated requests while the list size is
			// unchanged.
			m_GVTodayListener.onList_Add_today();

		}
		return convertView;
	}

	// 추가 인터페이스
	public interface OnGVTodayListener {
		void onList_Click_today(UserInfo p_UserInfo);

		void onList_Add_today();
	}
}
