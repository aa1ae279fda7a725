/*
 * Fills one list row per community post from a shared list of CommunityInfo. Each row shows the
 * author's face, flag, nickname, sex icon, age, distance and chat or video state, then the post's
 * thumbnail, text, time and counts. Taps are passed to the OnCommunityListener given at
 * construction. The adapter reads the caller's list directly, and it asks for more posts through
 * the same listener when the last row at the paging threshold is drawn.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.CommunityInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class CommunityListAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<CommunityInfo> m_arrCommunityInfo;
	private ApplicationSetting m_app = null;
	private ImageLoader m_volleyImageLoader = null;
	LayoutInflater inflater;
	private OnCommunityListener m_OnCommunityListener;
	/**
	 * Position whose drawing asks for the next page. It starts at the 30th row and moves 30
	 * further each time a request is made.
	 */
	public int no = 29;

	public CommunityListAdapter(Context context, ArrayList<CommunityInfo> p_arrCommunityInfo, OnCommunityListener p_OnCommunityListener)
	{
		this.context = context;
		this.m_app = (ApplicationSetting)context.getApplicationContext();
		this.m_volleyImageLoader = m_app.getImageLoader();
		this.m_arrCommunityInfo = p_arrCommunityInfo;
		this.m_OnCommunityListener = p_OnCommunityListener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Callbacks through which the hosting screen handles post taps, profile taps and requests for
	 * more posts.
	 */
	public static interface OnCommunityListener
	{
		public void	onCommunityContent_Click(final CommunityInfo p_CommunityInfo, int p_position);
		public void	onCommunityProfile_Click(final UserInfo p_UserInfo, int p_position);
		public void	onCommunityProfile_Add();
	}

	@Override
	public int getCount()
	{
		// The count comes straight from the list given to the constructor, which is the caller's
		// own reference, so items the caller adds show up on the next refresh.
		return m_arrCommunityInfo.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_arrCommunityInfo.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final CommunityInfo	w_CommunityInfo = m_arrCommunityInfo.get(position);

		// A new row is inflated on every call and convertView is not reused, so each row's views
		// and listeners are built from scratch.
		View v = inflater.inflate(R.layout.item_community, parent, false);

		LinearLayout		llContent		= (LinearLayout)v.findViewById(R.id.mcu_ll_content);
		NetworkImageView	imgUserImage	= (NetworkImageView)v.findViewById(R.id.mcu_img_face);
		ImageView			imgFlag			= (ImageView)v.findViewById(R.id.mcu_img_flag);
		TextView			txtNickName		= (TextView)v.findViewById(R.id.mcu_txt_nickname);
		ImageView			imgSex			= (ImageView)v.findViewById(R.id.mcu_img_sex);
		TextView			txtAge			= (TextView)v.findViewById(R.id.mcu_txt_age);

		ImageView			imgOn			= (ImageView)v.findViewById(R.id.mcu_img_chat_on);
		TextView			txtdistance		= (TextView)v.findViewById(R.id.mcu_txt_distance);

		// When ChatStatus is 1 the icon keeps its layout default; otherwise VideoState 1 shows the
		// "on" image and any other value shows "off".
		if (w_CommunityInfo.UserInfo.ChatStatus != 1) // chat status off
		{
			if (w_CommunityInfo.UserInfo.VideoState == 1) //video
			{
				imgOn.setImageResource(R.drawable.main_lv_on);
			}
			else //chat
			{
				imgOn.setImageResource(R.drawable.main_lv_off);
			}
		}
		// Distance is held as a string, and parseFloat throws if it is not numeric.
		String w_strDistance = Util.getUserDescription(Float.parseFloat(w_CommunityInfo.UserInfo.Distance));
		txtdistance.setText(w_strDistance);

		// A rounded background clipped to its outline needs API 21 or later, so older devices show
		// a square face.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			GradientDrawable drawable = (GradientDrawable)context.getDrawable(R.drawable.background_rounding);
			imgUserImage.setBackground(drawable);
			imgUserImage.setClipToOutline(true);
		}

		// The placeholder face follows sex, with 1 taken as female and anything else as male,
		// until the network image loads.
		if(w_CommunityInfo.UserInfo.Sex == 1){
			imgUserImage.setDefaultImageResId(R.drawable.user_face_f);//default image
		}
		else
		{
			imgUserImage.setDefaultImageResId(R.drawable.user_face_m);//default image
		}

		imgUserImage.setImageUrl(w_CommunityInfo.UserInfo.ImageUrl, m_volleyImageLoader);

		// Maps the flag code to a drawable of the same name. getIdentifier returns 0 when no such
		// drawable exists.
		int flagCode = context.getResources().getIdentifier(w_CommunityInfo.UserInfo.FlagCode, "drawable", context.getPackageName());
		imgFlag.setImageResource(flagCode);

		txtNickName.setText(w_CommunityInfo.UserInfo.NickName);

		// The colour is read from a string resource, and Color.parseColor throws on a malformed
		// value.
		String w_sexTxtColor = context.getString(R.string.txtcolor_sex_m);
		if (w_CommunityInfo.UserInfo.Sex == 0)
		{
			imgSex.setImageResource(R.drawable.msg_img_m);
			w_sexTxtColor = context.getString(R.string.txtcolor_sex_m);
		}
		else
		{
			imgSex.setImageResource(R.drawable.msg_img_f);
			w_sexTxtColor = context.getString(R.string.txtcolor_sex_f);
		}
		txtAge.setTextColor(Color.parseColor(w_sexTxtColor));

		// Age is subtracted from the current calendar year, so the field is used as a year of
		// birth.
		Calendar c = Calendar.getInstance();
		int thisYear = c.get(Calendar.YEAR);
		txtAge.setText(String.valueOf(thisYear - w_CommunityInfo.UserInfo.Age));

		NetworkImageView imgPhoto	= (NetworkImageView)v.findViewById(R.id.mcu_img_content);
		ImageView			imagePhoto	= (ImageView)v.findViewById(R.id.mcu_img_content_image);
		TextView			txtContent	= (TextView)v.findViewById(R.id.mcu_content);
		TextView			txtTime		= (TextView)v.findViewById(R.id.mcu_txt_time);
		TextView			txtRecommend= (TextView)v.findViewById(R.id.mcu_txt_recommed);
		TextView			txtComment	= (TextView)v.findViewById(R.id.mcu_txt_comment);

		// INVISIBLE rather than GONE keeps the photo's space in the row when a post has no image.
		if (w_CommunityInfo.ImageUrl.isEmpty() || "".equals(w_CommunityInfo.ImageUrl) || " ".equals(w_CommunityInfo.ImageUrl))
		{
			imgPhoto.setVisibility(View.INVISIBLE);

		}
		else
		{
			// A post in status 8 shows a fixed approval placeholder in a plain ImageView instead
			// of loading its photo.
			if (w_CommunityInfo.Status == 8)  // awaiting approval
			{
				imagePhoto.setImageResource(R.drawable.photo_approval);
				imagePhoto.setVisibility(View.VISIBLE);
				imgPhoto.setVisibility(View.GONE);
			}
			else
			{
				// thumbnail: prefix the file name with "s_"
				String[] s_arrImage = w_CommunityInfo.ImageUrl.split("/");
				// Rebuilds the URL with "s_" in front of the last path segment only, e.g.
				// "photos/2/pic.jpg" splits into three parts and becomes "photos/2/s_pic.jpg".
				String imgUrl = "";

				for (int o = 0; s_arrImage.length > o; o++)
				{
					if (s_arrImage.length - 1 > o)
					{
						imgUrl += s_arrImage[o] + "/";
					}
					else
					{
						imgUrl += "s_" + s_arrImage[o];
					}
				}
				imgPhoto.setImageUrl(imgUrl, m_volleyImageLoader);
				imgPhoto.setVisibility(View.VISIBLE);
			}
		}

		// Blank or single-space content is shown as "..." so the row never has an empty text area.
		if (w_CommunityInfo.Content.isEmpty() || "".equals(w_CommunityInfo.Content) || " ".equals(w_CommunityInfo.Content))
		{
			txtContent.setText("...");
		}
		else
		{
			txtContent.setText(w_CommunityInfo.Content);
		}
		// Time is in seconds. Casting to long before multiplying by 1000 keeps the millisecond
		// value from overflowing int.
		txtTime.setText(Util.getTimeExpression(context, (long)w_CommunityInfo.Time*1000));
		txtRecommend.setText(Integer.toString(w_CommunityInfo.Recommends));
		txtComment.setText(Integer.toString(w_CommunityInfo.Comments));

		// position and the post are final captures, so each listener reports the row it was built
		// for.
		llContent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_OnCommunityListener.onCommunityContent_Click(w_CommunityInfo, position);
			}
		});

		imgUserImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				m_OnCommunityListener.onCommunityProfile_Click(w_CommunityInfo.UserInfo, position);
			}
		});

		//add 30
		if (m_arrCommunityInfo.size()-1 == position && position == no)
		{
			// Fires only when this row is the last in the list and sits exactly at the threshold.
			// With 30 posts, drawing row 29 requests more and moves the threshold to 59. A page of
			// fewer than 30 posts leaves the threshold past the end, so no further requests
			// follow.
			m_OnCommunityListener.onCommunityProfile_Add();
			no += 30;
		}

		return v;
	}
}
