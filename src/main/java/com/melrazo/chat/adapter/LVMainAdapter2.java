/*
 * Binds a list of UserInfo records to ListView rows, filling each reused row with an avatar,
 * distance, join time, nickname, motto, birth year, flag, badges and an optional chat image.
 * Images load through the application's Volley ImageLoader. Taps on the row and on its parts go to
 * an OnLVMainListener. When the last item is shown at the tracked page index, the adapter asks the
 * listener for more rows. The adapter keeps the caller's list reference, so items the caller later
 * appends are counted by getCount.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class LVMainAdapter2 extends BaseAdapter {
    private ApplicationSetting m_app = null;
    private OnLVMainListener m_LVMainListener = null;
    private MainActivity m_mainActivity = null;
    private ImageLoader m_volleyImageLoader = null;

    private ArrayList<UserInfo> arrUserInfo;
    /**
     * These view fields are reassigned on every getView call, so they only ever point at the row
     * bound most recently; the click listeners capture userInfo, not these fields.
     */
    private NetworkImageView imgPhoto, imgUserImage;
    private ImageView imgFriend, imgOnOff, imgmsgOnOff;
    private ImageView imgSex, imgFlag;
    private ImageView imgVipLevel;
    private TextView txNick, txTime, txProfile, txDistance, txtAge;
    private TextView txtOnOff;
    /**
     * Index of the last item of the current page: 29 covers positions 0 to 29 of a 30-item page,
     * and it grows by 30 after each load request, so the next trigger is at 59.
     */
    public int no = 29;
    LayoutInflater inflater;
    private Context context;

    /**
     * The application context must be an ApplicationSetting, or the cast throws
     * ClassCastException; the list is stored by reference, not copied.
     */
    public LVMainAdapter2(Context context, ArrayList<UserInfo> userinfo, OnLVMainListener mainListener) {
        this.context = context;
        m_app = (ApplicationSetting) context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
        this.arrUserInfo = userinfo;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_LVMainListener = mainListener;
    }

    public int getCount() {
        return arrUserInfo.size();
    }

    public Object getItem(int position) {
        return arrUserInfo.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so it changes when items are inserted before a row.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final UserInfo userInfo = arrUserInfo.get(position);
        // A recycled row keeps the previous user's images, text and visibility, so every view
        // below is set in each branch rather than only when a value applies.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_main_lv2, parent, false);
        }

        if (userInfo != null) {
            imgPhoto = (NetworkImageView) convertView.findViewById(R.id.mcu_img_content);

            imgUserImage = (NetworkImageView) convertView.findViewById(R.id.lv_img_face);
            imgFriend = (ImageView) convertView.findViewById(R.id.lv_img_friend);
            imgVipLevel = (ImageView) convertView.findViewById(R.id.lv_img_level);
            imgFlag = (ImageView) convertView.findViewById(R.id.lv_img_flag);
            imgOnOff = (ImageView) convertView.findViewById(R.id.lv_img_off);
            txtOnOff = (TextView) convertView.findViewById(R.id.lv_video_txt);

            txTime = (TextView) convertView.findViewById(R.id.lv_time);
            imgmsgOnOff = (ImageView) convertView.findViewById(R.id.lv_msg_img_off);

            txNick = (TextView) convertView.findViewById(R.id.lv_nick);
            txProfile = (TextView) convertView.findViewById(R.id.lv_txt_profile);
            txDistance = (TextView) convertView.findViewById(R.id.lv_txt_distance);
            imgSex = (ImageView) convertView.findViewById(R.id.lv_img_sex);
            txtAge = (TextView) convertView.findViewById(R.id.lv_txt_age);

            Log.d("test", String.valueOf(convertView));
            // NetworkImageView shows this default while loading or when the URL is empty; Sex 0
            // picks the male face and any other value picks the female one.
            if (userInfo.Sex == 0) {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
            } else {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
            }

            // Context.getDrawable(int) and setClipToOutline need API 21, so older devices show the
            // avatar without the rounded clip.
            if (Build.VERSION.SDK_INT >= 21) {
                GradientDrawable drawable;
                drawable = (GradientDrawable) context.getDrawable(R.drawable.background_rounding);
                imgUserImage.setBackground(drawable);
                imgUserImage.setClipToOutline(true);
            }

            imgUserImage.setImageUrl(userInfo.ImageUrl, m_volleyImageLoader);

            // Distance and Reg_time are strings, and a non-numeric value throws
            // NumberFormatException. Seconds are multiplied by 1000L so the product is a long:
            // 3,000,000 s gives 3,000,000,000 ms, which would overflow an int.
            String w_strDistance = Util.getUserDescription(Float.parseFloat(userInfo.Distance));
            txDistance.setText(w_strDistance);
            txTime.setText(Util.getTimeExpression(context, Integer.parseInt(userInfo.Reg_time) * 1000L));
            txNick.setText(userInfo.NickName);
            txProfile.setText(userInfo.Motto);
            // Colors come from string resources and go through Color.parseColor, which throws
            // IllegalArgumentException on an unrecognised format.
            String w_sexTxtColor = context.getString(R.string.txtcolor_sex_m);
            if (userInfo.Sex == 1) {
                imgSex.setImageResource(R.drawable.msg_img_f);
                w_sexTxtColor = context.getString(R.string.txtcolor_sex_f);
            } else {
                imgSex.setImageResource(R.drawable.msg_img_m);
            }

            txtAge.setTextColor(Color.parseColor(w_sexTxtColor));
            // The text shows a birth year, not the age: Age 25 gives the current year minus 25.
            Calendar w_calender = Calendar.getInstance();
            int w_year = w_calender.get(Calendar.YEAR);
            w_year = w_year - userInfo.Age;
            txtAge.setText(String.valueOf(w_year));

            // Looks up a drawable whose name equals FlagCode; getIdentifier returns 0 when none
            // exists, and setImageResource(0) leaves the view empty.
            int n = context.getResources().getIdentifier(userInfo.FlagCode,
                    "drawable", context.getPackageName());
            imgFlag.setImageResource(n);

            // Video badge is shown only when not chatting and video is available
            if (userInfo.ChatStatus == 1) {
                imgOnOff.setVisibility(View.INVISIBLE);
                txtOnOff.setVisibility(View.INVISIBLE);
            } else if (userInfo.VideoState == 1) {
                imgOnOff.setVisibility(View.VISIBLE);
                txtOnOff.setVisibility(View.VISIBLE);
            } else {
                imgOnOff.setVisibility(View.INVISIBLE);
                txtOnOff.setVisibility(View.INVISIBLE);
            }
            // Only FriendStatus 2 shows the icon; GONE frees its space, unlike the INVISIBLE used
            // for the video badge above.
            if (userInfo.FriendStatus == 2) {
                imgFriend.setVisibility(View.VISIBLE);
            } else {
                imgFriend.setVisibility(View.GONE);
            }
            // VipLevel 1 to 4 map to bronze, silver, gold and level_dia images; any other value
            // hides the badge and frees its space.
            switch (userInfo.VipLevel) {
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

        }

        // The chat image is hidden when ChatImageUrl is empty, a single space or "0". Calling
        // isEmpty requires ChatImageUrl to be non-null.
        if (userInfo.ChatImageUrl.isEmpty() || "".equals(userInfo.ChatImageUrl) || " ".equals(userInfo.ChatImageUrl) || "0".equals(userInfo.ChatImageUrl)) {
            imgPhoto.setVisibility(View.GONE);
        } else {
            imgPhoto.setImageUrl(userInfo.ChatImageUrl, m_volleyImageLoader);
            imgPhoto.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind so that a recycled row reports the user now shown
        // rather than the one it held before.
        if (m_LVMainListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_LVMainListener.onListLV_Click(userInfo);
                }
            });
            imgUserImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_LVMainListener.onListLV_Profile_Click(userInfo);
                }
            });

            imgOnOff.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_LVMainListener.onListLV_Video_Click(userInfo);
                }
            });

            imgmsgOnOff.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_LVMainListener.onListLV_Msg_Click(userInfo);
                }
            });

            imgPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes only the image URL, not the user, so the listener can open the
                    // enlarged picture.
                    m_LVMainListener.onReadImage_Click(userInfo.ChatImageUrl);
                }
            });
        }

        // Request the next page when the last loaded item is shown
        if (arrUserInfo.size() - 1 == position) {
            // With 30 items, position 29 equals no, so one load is requested and no becomes 59.
            // Rebinding position 29 then requests nothing more. If a load adds fewer than 30
            // items, the last index never reaches no again and no further loads are requested.
            if (position == this.no) {
                m_LVMainListener.onListLV_Add();
                no += 30;
            }
        }

        return convertView;
    }

    /**
     * Callbacks the adapter invokes on taps and when it needs more rows; every method runs from
     * view click handlers or getView.
     */
    public interface OnLVMainListener {
        public void onListLV_Click(UserInfo aUserInfo);

        public void onListLV_Profile_Click(UserInfo aUserInfo);

        public void onListLV_Msg_Click(UserInfo aUserInfo);

        public void onListLV_Video_Click(UserInfo aUserInfo);

        /**
         * Takes no arguments; the listener is expected to append the next page to the same list.
         */
        public void onListLV_Add();

        //聊天图片放大
        public void onReadImage_Click(String imgaeUrl);
    }
}
