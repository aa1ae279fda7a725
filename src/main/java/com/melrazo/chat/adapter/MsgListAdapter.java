/*
 * Renders one chat conversation as a list, drawing each MsgListInfo row in one of two bubble
 * layouts: one when me == 0, another for any other value. Inside the bubble, the views shown
 * depend on the message's numeric type. A date header appears above a row when it is the first row
 * or when getDayCheck reports that the previous row's time falls on an earlier day. getDateChange
 * formats that header and getTimeChange formats the time under each bubble. Images load through
 * the application's shared Volley ImageLoader, and taps on text, images and buttons are forwarded
 * to the OnImageClickListener given to the constructor.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.UserInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MsgListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference rather than copied, so rows the caller adds to this list appear once the
	 * adapter is redrawn; getCount, getItem and getView all read from it.
	 */
	private ArrayList<MsgListInfo> arrMsgListInfo = null; // 대화내용을 담은 Arraylist
	/**
	 * Supplies the shared image loader and, for type 6 rows, the current user's profile through
	 * getMe().
	 */
	private ApplicationSetting m_app = null;
	private ImageLoader m_volleyImageLoader = null;
	private OnImageClickListener m_OnImageClickListener;

	private String version;

	/**
	 * The context's application context must be an ApplicationSetting, otherwise the cast throws
	 * ClassCastException before any row is drawn.
	 */
	public MsgListAdapter(Context c, ArrayList<MsgListInfo> p_MsgList,
			OnImageClickListener p_OnImageClickListener) {
		context = c;
		m_app = (ApplicationSetting) c.getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		arrMsgListInfo = p_MsgList;
		// Fetched once here and reused for every row; the field itself is declared further down,
		// beside getView.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_OnImageClickListener = p_OnImageClickListener;
	}

	@Override
	public int getCount() {
		return arrMsgListInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return arrMsgListInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever rows are inserted above.
		return position;

	}

	LayoutInflater inflater;

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		final MsgListInfo w_msgListInfo = arrMsgListInfo.get(position);
		boolean dayCheck = false;
		UserInfo m_userinfo = new UserInfo();
		m_userinfo.UserId = w_msgListInfo.userId;

		if (w_msgListInfo != null) {
			// Row 0 always gets a date header; every later row compares its time with the row
			// directly above it.
			if (position == 0) {
				dayCheck = true;
			} else {
				if (getDayCheck(
						arrMsgListInfo.get(position - 1).time,
						w_msgListInfo.time))
					dayCheck = true;
			}

			// me == 0 selects the item_msgbg_you layout, which is the only one with friend, gift
			// and toll-free views.
			if (w_msgListInfo.me == 0) {
				convertView = inflater.inflate(R.layout.item_msgbg_you,
						viewGroup, false);

				LinearLayout w_msg2Box = (LinearLayout) convertView
						.findViewById(R.id.msg_you_box);
				NetworkImageView w_ivEmoticon = (NetworkImageView) convertView
						.findViewById(R.id.msg_you_emoticon);
				TextView w_msg = (TextView) convertView
						.findViewById(R.id.msg_you_msg);
				ImageView w_btn_friend = (ImageView) convertView
						.findViewById(R.id.msg_you_btn_friend);
                LinearLayout w_btnTollFree = (LinearLayout) convertView
                        .findViewById(R.id.msg_you_btn_tollfree);
				NetworkImageView w_ivMessage = (NetworkImageView) convertView
						.findViewById(R.id.msg_you_image);
				LinearLayout w_msg2Ly = (LinearLayout) convertView
						.findViewById(R.id.msg_you2_heart);
				TextView w_msg2 = (TextView) convertView
						.findViewById(R.id.msg_you2_txt);
				TextView w_Time = (TextView) convertView
						.findViewById(R.id.msg_you_date);

				LinearLayout w_btn_GiftHeart = (LinearLayout) convertView
						.findViewById(R.id.msg_you_btn_giftheart);
				TextView w_txt_GiftHeart = (TextView) convertView
						.findViewById(R.id.msg_you_giftheartinfo);

				LinearLayout w_llDate = (LinearLayout) convertView
						.findViewById(R.id.msg_bg_ydatebg);
				TextView w_Date = (TextView) convertView
						.findViewById(R.id.msg_bg_ydate);

				if (dayCheck) {
					w_Date.setText(getDateChange(w_msgListInfo.time));
					w_llDate.setVisibility(View.VISIBLE);
				} else {
					w_llDate.setVisibility(View.GONE);
				}

				// Defaults for every type: bubble shown, emoticon and toll-free button hidden;
				// each type branch below only changes the views it needs.
				w_msg2Box.setVisibility(View.VISIBLE);
				w_ivEmoticon.setVisibility(View.GONE);
                w_btnTollFree.setVisibility(View.GONE);

				// Type 0 is plain text; tapping the bubble reports both the text and this row's
				// position.
				if (w_msgListInfo.type == 0) {
					w_btn_friend.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
					w_msg2Box.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (m_OnImageClickListener != null)
								m_OnImageClickListener.onMessageClickView(
										w_msgListInfo.message, position);
						}
					});
				} else if (w_msgListInfo.type == 1) {
					w_btn_friend.setVisibility(View.GONE);
					w_msg.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);

					w_ivMessage.setVisibility(View.VISIBLE);
					w_ivMessage.setDefaultImageResId(R.mipmap.icon);

					// Builds the thumbnail URL by splitting on "/" and prefixing "s_" to the last
					// segment only, for example "dir/sub/a.jpg" becomes "dir/sub/s_a.jpg"; a
					// message without "/" becomes "s_" plus the whole message.
					String[] s_arrImage = w_msgListInfo.message.split("/");
					String imgUrl = "";
					for (int indexNum = 0; s_arrImage.length > indexNum; indexNum++) {
						if (s_arrImage.length - 1 > indexNum)
							imgUrl += s_arrImage[indexNum] + "/";
						else
							imgUrl += "s_" + s_arrImage[indexNum];
					}

					w_ivMessage.setImageUrl(imgUrl, m_volleyImageLoader);
					// The tap passes the original message, not the "s_" thumbnail URL, so the
					// listener gets the full-size path.
					w_ivMessage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (m_OnImageClickListener != null)
								m_OnImageClickListener
										.onImageClickView(w_msgListInfo.message);
						}
					});
				} else if (w_msgListInfo.type == 2) {
					w_btn_friend.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);
					w_msg.setVisibility(View.GONE);
					// Type 2 shows the message after a multiplication sign, so a message of "3"
					// reads " × 3".
					w_msg2.setText(" \u00d7 " + w_msgListInfo.message);
					w_msg2Ly.setVisibility(View.VISIBLE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);
				} else if (w_msgListInfo.type == 3) {
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);

					w_btn_friend.setVisibility(View.VISIBLE);
					w_btn_friend.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (m_OnImageClickListener != null)
								m_OnImageClickListener.onFriendClickView();
						}
					});
				} else if (w_msgListInfo.type == 4) {
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.VISIBLE);
					w_btn_GiftHeart.setVisibility(View.VISIBLE);
					w_txt_GiftHeart.setVisibility(View.VISIBLE);

					// Type 4 messages are underscore-separated. Only the first part is shown as
					// the count, for example "5_x" shows " × 5", while the whole unsplit message
					// goes to onGiftHeart.
					String[] w_GiftHeart = w_msgListInfo.message.split("_");

					w_msg2.setText(" \u00d7 " + w_GiftHeart[0]);

					w_msg.setVisibility(View.GONE);
					w_btn_friend.setVisibility(View.GONE);

					w_btn_GiftHeart.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							m_OnImageClickListener
									.onGiftHeart(w_msgListInfo.message);
						}
					});

				} else if (w_msgListInfo.type == 5) {
					// Type 5 hides the whole bubble and uses the message itself as the emoticon
					// URL, with no thumbnail rewrite.
					w_msg2Box.setVisibility(View.GONE);
					w_ivEmoticon.setVisibility(View.VISIBLE);
					w_btn_friend.setVisibility(View.GONE);
					w_msg.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);
					w_ivEmoticon.setDefaultImageResId(R.mipmap.icon);
					w_ivEmoticon.setImageUrl(w_msgListInfo.message,
							m_volleyImageLoader);
				} else if (w_msgListInfo.type == 6) {
                    w_btn_friend.setVisibility(View.GONE);
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);
                    w_btn_GiftHeart.setVisibility(View.GONE);
                    w_txt_GiftHeart.setVisibility(View.GONE);

                    w_msg.setText(w_msgListInfo.message);
                    w_msg.setVisibility(View.VISIBLE);

                    // The toll-free button becomes visible only when the current user's Sex is 1;
                    // otherwise it keeps the GONE set before the type switch.
                    if(m_app.getMe().Sex == 1)
                        w_btnTollFree.setVisibility(View.VISIBLE);

                    w_btnTollFree.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            m_OnImageClickListener.onMessageTollFree();
                        }
                    });
                } else {
					// Any unlisted type falls back to plain text with no click handler.
					w_btn_friend.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_btn_GiftHeart.setVisibility(View.GONE);
					w_txt_GiftHeart.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
				}

				w_Time.setText(getTimeChange(w_msgListInfo.time));
			} else {
				// The item_msgbg_me layout has no friend, gift or toll-free views, so types 3, 4
				// and 6 from the current user fall through to the plain-text branch below.
				convertView = inflater.inflate(R.layout.item_msgbg_me,
						viewGroup, false);

				LinearLayout w_msg2Box = (LinearLayout) convertView
						.findViewById(R.id.msg_me_box);
				NetworkImageView w_ivEmoticon = (NetworkImageView) convertView
						.findViewById(R.id.msg_me_emoticon);
				TextView w_msg = (TextView) convertView
						.findViewById(R.id.msg_me_msg);
				NetworkImageView w_ivMessage = (NetworkImageView) convertView
						.findViewById(R.id.msg_me_image);
				LinearLayout w_msg2Ly = (LinearLayout) convertView
						.findViewById(R.id.msg_me2_heart);
				TextView w_msg2 = (TextView) convertView
						.findViewById(R.id.msg_me2_txt);
				TextView w_Time = (TextView) convertView
						.findViewById(R.id.msg_me_date);

				LinearLayout w_llDate = (LinearLayout) convertView
						.findViewById(R.id.msg_bg_mdatebg);
				TextView w_Date = (TextView) convertView
						.findViewById(R.id.msg_bg_mdate);

				if (dayCheck) {
					w_Date.setText(getDateChange(w_msgListInfo.time));
					w_llDate.setVisibility(View.VISIBLE);
				} else {
					w_llDate.setVisibility(View.GONE);
				}

				w_msg2Box.setVisibility(View.VISIBLE);
				w_ivEmoticon.setVisibility(View.GONE);

				// Unlike the other layout, the current user's text bubble has no click handler.
				if (w_msgListInfo.type == 0) {
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
				} else if (w_msgListInfo.type == 1) {

					w_msg.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);

					w_ivMessage.setVisibility(View.VISIBLE);
					w_ivMessage.setDefaultImageResId(R.mipmap.icon);
					// Same thumbnail rewrite as in the other layout: "s_" is prefixed to the last
					// path segment.
					String[] s_arrImage = w_msgListInfo.message.split("/");
					String imgUrl = "";
					for (int indexNum = 0; s_arrImage.length > indexNum; indexNum++) {
						if (s_arrImage.length - 1 > indexNum)
							imgUrl += s_arrImage[indexNum] + "/";
						else
							imgUrl += "s_" + s_arrImage[indexNum];
					}

					w_ivMessage.setImageUrl(imgUrl, m_volleyImageLoader);
					w_ivMessage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (m_OnImageClickListener != null)
								m_OnImageClickListener
										.onImageClickView(w_msgListInfo.message);
						}
					});
				} else if (w_msgListInfo.type == 2) {
					w_ivMessage.setVisibility(View.GONE);
					w_msg.setVisibility(View.GONE);
					w_msg2.setText(" \u00d7 " + w_msgListInfo.message);
					w_msg2Ly.setVisibility(View.VISIBLE);

				} else if (w_msgListInfo.type == 5) {
					// Emoticons replace the bubble entirely and load the message as a URL, as in
					// the other layout.
					w_msg2Box.setVisibility(View.GONE);
					w_ivEmoticon.setVisibility(View.VISIBLE);
					w_msg.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);
					w_ivMessage.setVisibility(View.GONE);
					w_ivEmoticon.setDefaultImageResId(R.mipmap.icon);
					w_ivEmoticon.setImageUrl(w_msgListInfo.message,
							m_volleyImageLoader);
				} else {
					w_ivMessage.setVisibility(View.GONE);
					w_msg2Ly.setVisibility(View.GONE);

					w_msg.setText(w_msgListInfo.message);
					w_msg.setVisibility(View.VISIBLE);
				}

				w_Time.setText(getTimeChange(w_msgListInfo.time));
			}
		}

		return convertView;
	}

	/**
	 * DateUtils.FORMAT_SHOW_TIME gives only the time of day, following the device's 12- or 24-hour
	 * setting.
	 */
	public String getTimeChange(long p_time) {
		int flags = 0;
		flags |= DateUtils.FORMAT_SHOW_TIME;
		String strDate = DateUtils.formatDateTime(context, p_time, flags);
		return strDate;
	}

	/**
	 * Compares the year, then the month, then the day of the month, each formatted in the default
	 * time zone. It returns true at the first field where the earlier time is smaller. For 31
	 * December of one year followed by 1 January of the next, the year test already returns true.
	 * Two times on the same day pass all three tests and return false.
	 */
	public boolean getDayCheck(long p_befor_time, long p_now_time) {
		Date w_befor_time = new Date(p_befor_time);
		Date w_now_time = new Date(p_now_time);

		SimpleDateFormat dateYear = new SimpleDateFormat("yyyy",
				Locale.getDefault());
		SimpleDateFormat dateMonth = new SimpleDateFormat("M",
				Locale.getDefault());
		SimpleDateFormat dateDay = new SimpleDateFormat("d", Locale.getDefault());

		if (Integer.parseInt(dateYear.format(p_befor_time)) < Integer
				.parseInt(dateYear.format(w_now_time)))
			return true;
		else if (Integer.parseInt(dateMonth.format(p_befor_time)) < Integer
				.parseInt(dateMonth.format(w_now_time)))
			return true;
		else if (Integer.parseInt(dateDay.format(p_befor_time)) < Integer
				.parseInt(dateDay.format(w_now_time)))
			return true;
		else
			return false;
	}

	/**
	 * Produces the header text: the date with the year and an abbreviated month name, in the
	 * device locale.
	 */
	public String getDateChange(long p_time) {
		int flags = 0;
		flags |= DateUtils.FORMAT_SHOW_DATE;
		flags |= DateUtils.FORMAT_SHOW_YEAR;
		flags |= DateUtils.FORMAT_ABBREV_MONTH;
		String strDate = DateUtils.formatDateTime(context, p_time, flags);
		return strDate;
	}

	/**
	 * Row callbacks: type 0 text taps, type 1 image taps, the type 3 friend button, the type 4
	 * gift button and the type 6 toll-free button.
	 */
	public interface OnImageClickListener {
		public void onImageClickView(String Message_Url);

		public void onMessageClickView(String Message, int position);

		public void onFriendClickView();

		public void onGiftHeart(String p_msg);

        public void onMessageTollFree();
	}

}
