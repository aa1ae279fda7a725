/*
 * Binds a list of UserInfo records to grid cells, each an item_main_gv cell showing photo,
 * nickname, distance, age, flag and status icons. Cells are recycled through convertView, so the
 * status icons are set in both branches of each test rather than relying on the inflated defaults.
 * A tap on a cell is passed to OnGVMainListener.onList_Click. When the last cell is bound at the
 * position held in the public no field, onList_Add asks the listener for more.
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
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class GVMainAdapter extends BaseAdapter {

	LayoutInflater inflater;
	private Context context;
	private ArrayList<UserInfo> arrUserInfo;
	private ApplicationSetting m_app = null;
	private OnGVMainListener m_GNMainListener = null;
	private ImageLoader m_volleyImageLoader = null;

	/**
	 * This is the position that must be the last row for a load-more request. It starts at 29 and
	 * moves up by 30 after each request.
	 */
	public int no = 29;

	public GVMainAdapter(Context context, ArrayList<UserInfo> userinfo,
										 OnGVMainListener p_GNMainListener) {
		this.context = context;
		m_app = (ApplicationSetting) context.getApplicationContext();

		m_volleyImageLoader = m_app.getImageLoader();
		arrUserInfo = userinfo;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_GNMainListener = p_GNMainListener;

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
		// The cell is inflated with the parent but not attached, so the grid can lay it out. A
		// non-null convertView is a recycled cell still showing an earlier user.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_main_gv,
					viewGroup, false);
		}

		final UserInfo userInfo = arrUserInfo.get(position);
		if (null != userInfo) {
			NetworkImageView imgUserImage = (NetworkImageView) convertView
					.findViewById(R.id.gv_img_face);
			ImageView imgFriend = (ImageView) convertView
					.findViewById(R.id.gv_img_friend);
			ImageView imgVipLevel = (ImageView) convertView
					.findViewById(R.id.gv_img_level);
			ImageView imgFlag = (ImageView) convertView
					.findViewById(R.id.gv_img_flag);
			ImageView imgOnOff = (ImageView) convertView
					.findViewById(R.id.gv_img_off);
			TextView txNick = (TextView) convertView.findViewById(R.id.gv_nick);
			TextView txdistance = (TextView) convertView
					.findViewById(R.id.gv_distance);

			ImageView imgSex = (ImageView)convertView.findViewById(R.id.gv_img_sex);
			TextView txtAge = (TextView)convertView.findViewById(R.id.gv_txt_age);

			
			// The placeholder face follows Sex: 0 picks the male image, and any other value picks
			// the female one.
			if (userInfo.Sex == 0) {
				imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
			} else {
				imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
			}

			imgUserImage.setImageUrl(userInfo.ImageUrl, m_volleyImageLoader);
			// Distance must hold numeric text. Float.parseFloat throws on null or unparsable text
			// before the distance or nickname is set.
			String w_strDistance = Util.getUserDescription(Float.parseFloat(userInfo.Distance));
			txdistance.setText(w_strDistance);
			txNick.setText(userInfo.NickName);

			// Here only Sex 1 counts as female. Every other value takes the male icon and age
			// color.
			if(userInfo.Sex ==1){
				imgSex.setImageResource(R.drawable.msg_img_f);
				txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_f));
			}else{
				imgSex.setImageResource(R.drawable.msg_img_m);
				txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_m));
			}

			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			// The number shown is the current calendar year minus the Age field.
			txtAge.setText(String.valueOf(year - userInfo.Age));

			
			// FlagCode is looked up as the name of a drawable resource in this package.
			// getIdentifier returns 0 when no such drawable exists.
			int w_flagCode = context.getResources().getIdentifier(userInfo.FlagCode, "drawable", context.getPackageName());
			imgFlag.setImageResource(w_flagCode);

			// VideoState 0 shows the gv_img_off overlay, and any other value hides it.
			if (userInfo.VideoState == 0) {
				imgOnOff.setVisibility(View.VISIBLE);
			} else
				imgOnOff.setVisibility(View.INVISIBLE);

			// Only FriendStatus 2 shows the friend badge.
			if (userInfo.FriendStatus == 2) imgFriend.setVisibility(View.VISIBLE);
			else imgFriend.setVisibility(View.GONE);

			// The badge is cleared first so a recycled cell drops a badge left from a previous
			// user. Levels 1 to 4 then show one of four badges.
			imgVipLevel.setVisibility(View.GONE);
			switch (userInfo.VipLevel) {
				case 1: // 브론즈
					imgVipLevel.setImageResource(R.drawable.level_bronze);
					imgVipLevel.setVisibility(View.VISIBLE);
					break;

				case 2: // 실버
					imgVipLevel.setImageResource(R.drawable.level_silver);
					imgVipLevel.setVisibility(View.VISIBLE);
					break;

				case 3: // 골드
					imgVipLevel.setImageResource(R.drawable.level_gold);
					imgVipLevel.setVisibility(View.VISIBLE);
					break;

				case 4: // 다이아몬드
					imgVipLevel.setImageResource(R.drawable.level_dia);
					imgVipLevel.setVisibility(View.VISIBLE);
					break;
				default:
					imgVipLevel.setVisibility(View.GONE);
					break;
			}
		}

		// With no listener, no click handler is attached here. The closure captures this row's
		// userInfo, which is null if the list holds a null entry.
		if (null != m_GNMainListener) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					m_GNMainListener.onList_Click(userInfo);

				}
			});
		}

		// 마지막 항목까지 보면 더 불러오기 위해서.
		if (arrUserInfo.size() - 1 == position && position == no) {
			// This fires only when the bound row is both the last one and at index no. With 30
			// users, binding position 29 requests more and moves no to 59. If the next page brings
			// the list to 45 users, last index 44 never equals 59, so no further requests follow.
			m_GNMainListener.onList_Add();
			no += 30;
		}

		return convertView;
	}

	// 추가 인터페이스
	public interface OnGVMainListener {
		void onList_Click(UserInfo p_UserInfo);

		void onList_Add();
	}

}
