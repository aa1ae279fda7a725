/*
 * Shows one community post in detail, followed by its comments. Row 0 is the post itself, built by
 * initCommunity, and every later row is the comment at one index lower. Taps on profiles, the
 * photo, gift buttons and the per-comment delete-or-profile button go to the
 * OnCommunityViewListener. Recommending calls the server through the application's web client, and
 * a successful call is reported to the listener and raises the shown count by one. The shared `no`
 * threshold asks the listener for more comments as the list is scrolled.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.melrazo.chat.data.CommunityInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class CommunityViewAdapter extends BaseAdapter
{
	private Context context;
	private CommunityInfo m_CommunityInfo;
	private ArrayList<CommentInfo> m_arrCommentInfo;
	private OnCommunityViewListener m_OnCommunityViewListener;
	private ApplicationSetting m_app = null;
	private ImageLoader m_volleyImageLoader = null;
	LayoutInflater inflater;
	/**
	 * Position whose drawing asks for more comments. It starts at 29 and moves 30 further on each
	 * request.
	 */
	public int no = 29;

	public CommunityViewAdapter(Context context,
								CommunityInfo p_CommunityInfo,
	                            ArrayList<CommentInfo> p_arrCommentInfo,
								OnCommunityViewListener p_OnCommunityViewListener)
	{
		this.context = context;
		this.m_app = (ApplicationSetting) context.getApplicationContext();
		this.m_volleyImageLoader = m_app.getImageLoader();
		this.m_CommunityInfo = p_CommunityInfo;
		this.m_arrCommentInfo = p_arrCommentInfo;
		this.m_OnCommunityViewListener = p_OnCommunityViewListener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Callbacks through which the hosting screen opens profiles and images, deletes comments,
	 * reloads after a recommend, fetches more comments and starts a gift.
	 */
	public static interface OnCommunityViewListener
	{
		void onCommunityViewProfile_Click(final UserInfo p_UserInfo);

		void onCommunityViewRecommend_Click(final int p_No);

		void onCommunityViewImage_Click(final String p_ImageUrl);

		void onCommunityViewCommentDel_Click(final int p_CommentNo, final int p_userid);

		void onCommunityViewAdd();

		void onCommunityViewGift(UserInfo p_UserInfo);
	}

	@Override
	public int getCount()
	{
		// One extra row for the post header at position 0.
		return m_arrCommentInfo.size() + 1;
	}

	@Override
	public Object getItem(int position)
	{
		// Positions are shifted by one because of the header, so position 1 returns comment 0.
		return m_arrCommentInfo.get(position - 1);

	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v;
		// The header row is inflated anew from the post each time it is drawn.
		if (position == 0)
		{
			v = initCommunity();
		}
		else
		{
			final CommentInfo w_CommentInfo = m_arrCommentInfo.get(position - 1);

			// Comment rows are always inflated fresh, and convertView is not reused.
			v = inflater.inflate(R.layout.item_comment, parent, false);

			NetworkImageView imgUserImage = (NetworkImageView) v.findViewById(R.id.comt_img_face);
			ImageView imgFlag = (ImageView) v.findViewById(R.id.comt_img_flag);
			TextView txtNickName = (TextView) v.findViewById(R.id.comt_txt_nickname);
			ImageView imgSex = (ImageView) v.findViewById(R.id.comt_img_sex);
			TextView txtAge = (TextView) v.findViewById(R.id.comt_txt_age);
			TextView txtRegTime = (TextView) v.findViewById(R.id.comt_txt_regtime);
			TextView txtComment = (TextView) v.findViewById(R.id.comt_txt_comment);
			ImageView btnProOrDel = (ImageView) v.findViewById(R.id.comt_btn_profile);
			ImageView ll_btn_Gift = (ImageView) v.findViewById(R.id.comt_gift);

			// The placeholder face follows sex, with 0 taken as male and anything else as female.
			if (w_CommentInfo.UserInfo.Sex == 0)
			{
				imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
			}
			else
			{
				imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
			}
			imgUserImage.setImageUrl(w_CommentInfo.UserInfo.ImageUrl, m_volleyImageLoader);

			int flagCode = context.getResources().getIdentifier(w_CommentInfo.UserInfo.FlagCode, "drawable", context.getPackageName());
			imgFlag.setImageResource(flagCode);

			txtNickName.setText(w_CommentInfo.UserInfo.NickName);

			// A comment containing the gift marker shows only the text before the first marker and
			// reveals the gift icon. For example, "Thanks####giftX" displays "Thanks".
			if(w_CommentInfo.Comment.contains("####gift"))
			{
				String[] arr = w_CommentInfo.Comment.split("####gift");
				ll_btn_Gift.setVisibility(View.VISIBLE);
				txtComment.setText( arr[0]);
			}
			else
			{
				ll_btn_Gift.setVisibility(View.GONE);
				txtComment.setText(w_CommentInfo.Comment);
			}
			// RegTime is in seconds. The long cast keeps the millisecond product from overflowing
			// int.
			txtRegTime.setText(Util.getTimeExpression(context, (long)w_CommentInfo.RegTime*1000));

			if (w_CommentInfo.UserInfo.Sex == 1)
			{
				imgSex.setImageResource(R.drawable.msg_img_f);
				txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_f));
			}
			else
			{
				imgSex.setImageResource(R.drawable.msg_img_m);
				txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_m));
			}

			// Age is used as a year of birth and subtracted from the current year.
			Calendar c = Calendar.getInstance();
			int thisYear = c.get(Calendar.YEAR);
			txtAge.setText(String.valueOf(thisYear - w_CommentInfo.UserInfo.Age));

			// The button shows the delete image when the viewer owns the post or wrote this
			// comment, and the profile image otherwise.
			if(m_CommunityInfo.UserInfo.UserId == m_app.getMe().UserId)
			{
				btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
			}
			else if (w_CommentInfo.UserInfo.UserId == m_app.getMe().UserId)
			{
				btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
			}
			else
			{
				btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pf);
			}

			imgUserImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_OnCommunityViewListener.onCommunityViewProfile_Click(w_CommentInfo.UserInfo);
				}
			});

			btnProOrDel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A post owner deletes only comments whose author id is above 1000. A
					// comment's own author can always delete it, and every other tap opens the
					// commenter's profile.
					if (m_CommunityInfo.UserInfo.UserId == m_app.getMe().UserId
							&& w_CommentInfo.UserInfo.UserId > 1000)
					{
						m_OnCommunityViewListener.onCommunityViewCommentDel_Click(w_CommentInfo.No, w_CommentInfo.UserInfo.UserId);
					}
					else if (m_app.getMe().UserId == w_CommentInfo.UserInfo.UserId)
					{
						m_OnCommunityViewListener.onCommunityViewCommentDel_Click(w_CommentInfo.No, w_CommentInfo.UserInfo.UserId);
					}
					else
					{
						m_OnCommunityViewListener.onCommunityViewProfile_Click(w_CommentInfo.UserInfo);
					}
				}
			});
		}

		//add 30
		if (m_arrCommentInfo.size()-1 == position && position == no)
		{
			// Fires when position equals both the comment count minus one and the threshold. For
			// example, with 30 comments that is row 29, after which the threshold becomes 59.
			m_OnCommunityViewListener.onCommunityViewAdd();
			no += 30;
		}


		return v;
	}

	/**
	 * Builds the header row from m_CommunityInfo: author details, category, full-size photo, text,
	 * time and counts, plus the recommend and gift buttons with their listeners.
	 */
	private View initCommunity()
	{
		// Inflated without a parent, so the layout's root layout parameters are not applied
		// against the list.
		View p_view = inflater.inflate(R.layout.item_community_main, null, false);

		LinearLayout btnProfile			= (LinearLayout)p_view.findViewById(R.id.cmumain_ll_user);
		NetworkImageView imgUserImage	= (NetworkImageView) p_view.findViewById(R.id.cmumain_img_face);
		ImageView imgFlag				= (ImageView) p_view.findViewById(R.id.cmumain_img_flag);
		TextView txtNickName			= (TextView) p_view.findViewById(R.id.cmumain_txt_nickname);
		TextView txtMotto				= (TextView) p_view.findViewById(R.id.cmumain_txt_motto);
		ImageView imgSex				= (ImageView) p_view.findViewById(R.id.cmumain_img_sex);
		TextView txtAge					= (TextView) p_view.findViewById(R.id.cmumain_txt_age);

		if(m_CommunityInfo.UserInfo.Sex == 1)
		{
			imgUserImage.setDefaultImageResId(R.drawable.user_face_f);//default image
		}
		else
		{
			imgUserImage.setDefaultImageResId(R.drawable.user_face_m);//default image
		}
		imgUserImage.setImageUrl(m_CommunityInfo.UserInfo.ImageUrl, m_volleyImageLoader);

		int flagCode = context.getResources().getIdentifier(m_CommunityInfo.UserInfo.FlagCode, "drawable", context.getPackageName());
		imgFlag.setImageResource(flagCode);

		txtNickName.setText(m_CommunityInfo.UserInfo.NickName);
		txtMotto.setText(m_CommunityInfo.UserInfo.Motto);

		//age text color by sex
		String w_sexTxtColor = context.getString(R.string.txtcolor_sex_m);
		if(m_CommunityInfo.UserInfo.Sex == 0)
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

		Calendar c = Calendar.getInstance();
		int thisYear = c.get(Calendar.YEAR);
		txtAge.setText(String.valueOf(thisYear - m_CommunityInfo.UserInfo.Age));

		TextView 			txtCategory			= (TextView) p_view.findViewById(R.id.cmumain_read_category);
		NetworkImageView	imgPhoto			= (NetworkImageView) p_view.findViewById(R.id.cmumain_read_img);
		TextView			txtContent			= (TextView) p_view.findViewById(R.id.cmumain_read_content);
		TextView			txtTime				= (TextView) p_view.findViewById(R.id.cmumain_read_time);
		final TextView		txtRecommend		= (TextView) p_view.findViewById(R.id.cmumain_read_recom);
		TextView			txtComment			= (TextView) p_view.findViewById(R.id.cmumain_read_comment);
		LinearLayout		ll_btn_Commend		= (LinearLayout) p_view.findViewById(R.id.cmumain_read_btn_commend);
		LinearLayout		ll_btn_Gift			= (LinearLayout) p_view.findViewById(R.id.cmumain_read_btn_gift);

		// The category name is shown in square brackets, e.g. "[" + name + "]".
		txtCategory.setText("["+checkCategory(m_CommunityInfo.Category)+"]");

		// Unlike the list rows, the detail view loads the full image URL without the "s_" prefix,
		// and it collapses the photo entirely when there is none.
		if (m_CommunityInfo.ImageUrl.isEmpty() || "".equals(m_CommunityInfo.ImageUrl) || " ".equals(m_CommunityInfo.ImageUrl))
		{
			imgPhoto.setVisibility(View.GONE);
		}
		else
		{
			imgPhoto.setImageUrl(m_CommunityInfo.ImageUrl, m_volleyImageLoader);
			imgPhoto.setVisibility(View.VISIBLE);
		}

		// Blank or single-space content is hidden instead of showing a placeholder.
		if (m_CommunityInfo.Content.isEmpty() || "".equals(m_CommunityInfo.Content) || " ".equals(m_CommunityInfo.Content))
		{
			txtContent.setVisibility(View.GONE);
		}
		else
		{
			txtContent.setVisibility(View.VISIBLE);
			txtContent.setText(m_CommunityInfo.Content);
		}

		txtTime.setText(Util.getTimeExpression(context, (long)m_CommunityInfo.Time*1000));
		txtRecommend.setText(Integer.toString(m_CommunityInfo.Recommends));
		txtComment.setText(Integer.toString(m_CommunityInfo.Comments));

		// Recommend and gift are offered only on other users' posts and are hidden on the viewer's
		// own.
		if(m_app.getMe().UserId != m_CommunityInfo.UserInfo.UserId)
		{
			ll_btn_Commend.setVisibility(View.VISIBLE);
			ll_btn_Gift.setVisibility(View.VISIBLE);
		}
		else
		{
			ll_btn_Commend.setVisibility(View.GONE);
			ll_btn_Gift.setVisibility(View.GONE);
		}

		btnProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				m_OnCommunityViewListener.onCommunityViewProfile_Click(m_CommunityInfo.UserInfo);
			}
		});

		imgPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(m_OnCommunityViewListener != null)
				{
					m_OnCommunityViewListener.onCommunityViewImage_Click(m_CommunityInfo.ImageUrl);
				}
			}
		});

		ll_btn_Commend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener is notified once the server call succeeds, so its reload of the
				// comments is not cancelled by this request.
				m_app.getWeb().recommendPost(context, m_app.getMe().UserId, m_CommunityInfo.No, new Net.OnResponseListener()
				{
					@Override
					public void onSuccess(Net.ResponseResult p_result)
					{
						// A successful recommend has the listener reload the comment list and
						// notifies the adapter. The count shown is raised by one on the device, not
						// reread from the server.
						m_OnCommunityViewListener.onCommunityViewRecommend_Click(m_CommunityInfo.No);
						m_CommunityInfo.Recommends = m_CommunityInfo.Recommends +1;

						txtRecommend.setText(Integer.toString(m_CommunityInfo.Recommends));
						CommunityViewAdapter.this.notifyDataSetChanged();

					}
					@Override
					public void onFailure(int p_ErrCode, String p_strErrorMsg)
					{
						// The error message is treated as the name of a string resource; an
						// unknown name gives id 0, and the message itself is shown.
						int serverErrCode = context.getResources().getIdentifier(p_strErrorMsg, "string", context.getPackageName());
						Toast.makeText(context.getApplicationContext(), serverErrCode != 0 ? context.getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG)
					     .show();
					}
				});

			}
		});

		// Gift goes to the post's author, not to a commenter.
		ll_btn_Gift.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_OnCommunityViewListener.onCommunityViewGift(m_CommunityInfo.UserInfo);
			}
		});


		return p_view;
	}

	/**
	 * Maps category numbers 1 to 9 to their string resources. Any other value, including 0, falls
	 * back to the category 1 text.
	 */
	private String checkCategory(int p_Category)
	{
		String w_Category = context.getString(R.string.category_01);

		switch (p_Category)
		{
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
		default:
			break;
		}
		return w_Category;
	}
}
