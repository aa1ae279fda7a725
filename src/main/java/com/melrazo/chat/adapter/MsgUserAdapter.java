/*
 * Shows the list of conversation partners, one reusable row per MsgUserListInfo. Each row shows an
 * avatar with a default picked by sex, the nickname, the last message, a relative time, a VIP
 * badge and an unread count capped at 99. It also shows a relation icon chosen from the local
 * database: blocked first, then best friend, then friend. Tapping a row reports the partner's user
 * id to OnMsgUserListener.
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
import com.melrazo.chat.data.MsgUserListInfo;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MsgUserAdapter extends BaseAdapter {

	private ArrayList<MsgUserListInfo> arrUserListInfo;
	/**
	 * Static, so every instance shares it and each new adapter overwrites the value held by the
	 * earlier ones.
	 */
	private static Context context;
	private ApplicationSetting m_app = null;
	private OnMsgUserListener m_MsgUserListener = null;
	private ImageLoader m_volleyImageLoader = null;

	public MsgUserAdapter(Context c, ArrayList<MsgUserListInfo> p_MsgUserList,
			OnMsgUserListener p_MsgUserListener) {
		context = c;
		m_app = (ApplicationSetting) c.getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		arrUserListInfo = p_MsgUserList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_MsgUserListener = p_MsgUserListener;
	}

	@Override
	public int getCount() {
		return arrUserListInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return arrUserListInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	LayoutInflater inflater;

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		// Recycled rows are reused, so every optional view has its visibility set again below;
		// otherwise a badge from an earlier row would remain.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_msguserlist,
					viewGroup, false);
		}

		final MsgUserListInfo userListInfo = arrUserListInfo.get(position);

		if (userListInfo != null) {

			int viplevel = 0;
			int totalcount = 0; // unread message count
            int userstatus = 0;

			NetworkImageView imgUserImage = (NetworkImageView) convertView
					.findViewById(R.id.msglist_img_face);
			ImageView imgStatus = (ImageView) convertView
					.findViewById(R.id.msglist_img_state);
			TextView txRead = (TextView) convertView
					.findViewById(R.id.msglist_txt_new);
			// Hidden first so a recycled row shows no stale count; it becomes visible again only
			// when Read is positive.
			txRead.setVisibility(View.GONE);
			ImageView imgVipLevel = (ImageView) convertView
					.findViewById(R.id.msglist_img_viplevel);
			TextView txNick = (TextView) convertView
					.findViewById(R.id.msglist_nick);
			TextView txLastMsg = (TextView) convertView
					.findViewById(R.id.msglist_last_msg);
			TextView txTime = (TextView) convertView
					.findViewById(R.id.msglist_time);

			// Sex 0 gets the male placeholder; every other value gets the female one.
			if (userListInfo.Sex == 0) {
				imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
			} else {
				imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
			}
			imgUserImage.setImageUrl(userListInfo.ImageURL, m_volleyImageLoader);
			txNick.setText(userListInfo.NickName);
			txLastMsg.setText(userListInfo.Msg);
			// Time is boxed, so a null value throws NullPointerException when longValue is called.
			txTime.setText(Util.getTimeExpression(context,
					userListInfo.Time.longValue()));

			viplevel = userListInfo.VipLevel;
			// Levels 1 to 4 map to bronze, silver, gold and diamond badges; 0 or any other value
			// hides the badge.
			switch (viplevel) {
			case 1:
				imgVipLevel.setImageResource(R.drawable.level_bronze);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgVipLevel.setImageResource(R.drawable.level_silver);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 3:
				imgVipLevel.setImageResource(R.drawable.level_gold);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 4:
				imgVipLevel.setImageResource(R.drawable.level_dia);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			default:
				imgVipLevel.setVisibility(View.GONE);
				break;
			}

			totalcount = userListInfo.Read;
			// For example, Read of 150 shows "99"; zero or negative counts leave the badge hidden.
			if (totalcount > 0) {
				if (totalcount > 99) {
					totalcount = 99;
				}
				txRead.setText(Integer.toString(totalcount));
				txRead.setVisibility(View.VISIBLE);
			}

			// The icons are resolved by name at runtime through getIdentifier. isFriendUser can be
			// queried twice: a return of 2 means best friend, any other positive value means
			// friend.
			if (m_app.getDbManager().isBlockUser(userListInfo.UserId)) {
				userstatus = context.getResources().getIdentifier(
						"msglist_block", "drawable", context.getPackageName());
				imgStatus.setImageResource(userstatus);
				imgStatus.setVisibility(View.VISIBLE);
			} else if (m_app.getDbManager().isFriendUser(userListInfo.UserId) == 2) {
				userstatus = context.getResources().getIdentifier(
						"msglist_bestfriend", "drawable",
						context.getPackageName());
				imgStatus.setImageResource(userstatus);
				imgStatus.setVisibility(View.VISIBLE);
			} else if (m_app.getDbManager().isFriendUser(userListInfo.UserId) > 0) {
				userstatus = context.getResources().getIdentifier(
						"msglist_friend", "drawable", context.getPackageName());
				imgStatus.setImageResource(userstatus);
				imgStatus.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space reserved in the row.
				imgStatus.setVisibility(View.INVISIBLE);
			}

			if (m_MsgUserListener != null) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						m_MsgUserListener.onMsgUser_Click(userListInfo.UserId);
					}
				});
			}

		}
		return convertView;
	}

	/**
	 * Formats an absolute time: abbreviated month, day, then zero-padded 12-hour time with an
	 * AM/PM marker, in the device locale.
	 */
	public String getTimeChange(long p_time) {
		Date w_time = new Date(p_time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, hh:mm a",
				Locale.getDefault());
		return dateFormat.format(w_time);
	}

	/**
	 * Receives the tapped partner's UserId.
	 */
	public interface OnMsgUserListener {
		public void onMsgUser_Click(int p_user_no);
	}

}
