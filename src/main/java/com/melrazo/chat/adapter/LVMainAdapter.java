/*
 * Binds UserInfo records to item_main_lv list rows. Each row shows a rounded photo, nickname,
 * motto, distance, age, flag, a per-minute heart price and live-status indicators. The row's child
 * views are held in instance fields that getView overwrites whenever it binds a user, so they
 * refer to the row bound most recently. Taps on the row, photo, video button, message button and
 * add-friend button go to separate OnLVMainListener callbacks. Reaching the last row at the
 * position held in no triggers onListLV_Add.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class LVMainAdapter extends BaseAdapter {

    private Context context;
    LayoutInflater inflater;

    private ArrayList<UserInfo> arrUserInfo;
    private ApplicationSetting m_app = null;
    private OnLVMainListener m_LVMainListener = null;
    private MainActivity m_mainActivity = null;

    /**
     * These fields are shared across rows: they hold the views of whichever row getView bound
     * last. The click handlers below are attached to the views these fields hold at bind time.
     */
    private ImageView imgVipLevel;
    private NetworkImageView imgUserImage;
    private ImageView imgSex;
    private TextView txtAge;
    private TextView heart_point;
    private ImageView imgFlag,imgFriend;
    private LinearLayout imgmsgOnOff, imgOnOff,addfriend;
    private TextView txNick, txProfile, txDistance;


    private ImageLoader m_volleyImageLoader = null;

    /**
     * This is the position that must be the last row for a load-more request. It starts at 29 and
     * moves up by 30 after each request.
     */
    public int no = 29;

    public LVMainAdapter(Context context, ArrayList<UserInfo> userinfo,
                         final OnLVMainListener p_GNMainListener) {
        this.context = context;
        m_app = (ApplicationSetting) context.getApplicationContext();

        m_volleyImageLoader = m_app.getImageLoader();

        arrUserInfo = userinfo;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        m_LVMainListener = p_GNMainListener;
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

    public void addFriend_img (UserInfo userinfo)
    {
        m_app.getDbManager().isFriendUser(userinfo.UserId);
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A non-null convertView is a recycled row that still holds an earlier user's content and
        // click handlers.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_main_lv,
                    viewGroup, false);
        }

        final UserInfo userInfo = arrUserInfo.get(position);
        if (null != userInfo) {
            imgUserImage = (NetworkImageView) convertView
                    .findViewById(R.id.lv_img_face);
            imgFriend = (ImageView) convertView
                    .findViewById(R.id.lv_img_friend);
            imgVipLevel = (ImageView) convertView
                    .findViewById(R.id.lv_img_level);
            imgFlag = (ImageView) convertView
                    .findViewById(R.id.lv_img_flag);
            imgOnOff = (LinearLayout) convertView
                    .findViewById(R.id.lv_img_off);
            ImageView imgChatOn = (ImageView)convertView.findViewById(R.id.lv_img_chat_on);
            imgmsgOnOff = (LinearLayout)convertView
                    .findViewById(R.id.lv_msg_img_off);
            txNick = (TextView) convertView.findViewById(R.id.lv_nick);
            txProfile = (TextView) convertView
                    .findViewById(R.id.lv_txt_profile);
            txDistance = (TextView) convertView
                    .findViewById(R.id.lv_txt_distance);
            addfriend = (LinearLayout)convertView
                    .findViewById(R.id.lv_btn_img_friend);
            heart_point = (TextView)convertView.findViewById(R.id.lv_heart_point);
            // On API 21 and later, the photo gets the background_rounding shape as its background
            // and is clipped to that outline, which rounds the image. That drawable must be a
            // shape, or the GradientDrawable cast throws. Earlier versions show the photo
            // unclipped.
            if(Build.VERSION.SDK_INT >= 21){
                GradientDrawable gradientDrawable = (GradientDrawable)context.getDrawable(R.drawable.background_rounding);
                imgUserImage.setBackground(gradientDrawable);
                imgUserImage.setClipToOutline(true);
            }

            // Shows CallHeart with a per-minute suffix, so a value of 50 becomes "50/min".
            heart_point.setText(userInfo.CallHeart+"/min");
            final ImageView imgOn = (ImageView)convertView.findViewById(R.id.main_img_user_mask);
            m_app.getDbManager().isFriendUser(userInfo.UserId);

            imgSex = (ImageView) convertView.findViewById(R.id.lv_img_sex);
            txtAge = (TextView) convertView.findViewById(R.id.lv_txt_age);

            // The placeholder face treats 0 as male and any other value as female. The icon and
            // age color below count only Sex 1 as female.
            if (userInfo.Sex == 0) {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
            } else {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
            }
            imgUserImage.setImageUrl(userInfo.ImageUrl, m_volleyImageLoader);
            // Distance must be numeric text. Float.parseFloat throws on null or unparsable text,
            // which ends the bind part way through.
            String w_strDistance = Util.getUserDescription(Float.parseFloat(userInfo.Distance));
            txDistance.setText(w_strDistance);

            txNick.setText(userInfo.NickName);
            txProfile.setText(userInfo.Motto);
            context.getString(R.string.txtcolor_sex_m);
            String w_MENcolor;
            if (userInfo.Sex == 1) {
                imgSex.setImageResource(R.drawable.msg_img_f);
                w_MENcolor = context.getString(R.string.txtcolor_sex_f);
            } else {
                imgSex.setImageResource(R.drawable.msg_img_m);
                w_MENcolor = context.getString(R.string.txtcolor_sex_m);

            }
            // Color.parseColor throws IllegalArgumentException unless the chosen string resource
            // holds color text such as "#RRGGBB".
            txtAge.setTextColor(Color.parseColor(w_MENcolor));

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            year = year - userInfo.Age;
            // The number shown is the current calendar year minus the Age field.
            txtAge.setText(String.valueOf(year));

            // FlagCode names a drawable in this package. getIdentifier returns 0 when none
            // matches.
            int w_flagCode = context.getResources().getIdentifier(userInfo.FlagCode, "drawable", context.getPackageName());
            imgFlag.setImageResource(w_flagCode);

            // ChatStatus 1 takes precedence over VideoState. The chat animation runs, the video
            // button is hidden and the mask shows main_lv_off, whatever VideoState holds.
            if(userInfo.ChatStatus == 1)
            {
                imgChatOn.setVisibility(View.VISIBLE);
                // The lv_img_chat_on drawable must be an AnimationDrawable. start has no effect on
                // an animation that is already running, so stopping it first makes each bind
                // restart it from its first frame.
                AnimationDrawable ani = (AnimationDrawable)imgChatOn.getDrawable();
                if(ani.isRunning()) ani.stop();
                ani.start();
                imgOnOff.setVisibility(View.INVISIBLE);
                imgOn.setImageResource(R.drawable.main_lv_off);
            }
            else
            {
                imgChatOn.setVisibility(View.INVISIBLE);
                // Without an active chat, only VideoState 1 shows the video button and the
                // main_lv_on mask. Other values hide the button and use main_lv_off.
                if (userInfo.VideoState == 1)
                {
                    imgOnOff.setVisibility(View.VISIBLE);
                    imgOn.setImageResource(R.drawable.main_lv_on);
                }

                else {
                    imgOnOff.setVisibility(View.INVISIBLE);
                    imgOn.setImageResource(R.drawable.main_lv_off);
                }

            }
            // Only FriendStatus 2 shows the friend badge. GONE also frees the badge's space in the
            // row.
            if(userInfo.FriendStatus == 2)
            {
                imgFriend.setVisibility(View.VISIBLE);
            }
            else {
                imgFriend.setVisibility(View.GONE);
            }




            // Levels 1 to 4 show one of four badges. Every other level hides the badge, so a
            // recycled row drops an old one.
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
        // The five handlers are attached only when a listener exists, and each closure captures
        // this row's userInfo.
        if (null != m_LVMainListener) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    m_LVMainListener.onListLV_Click(userInfo);

                }
            });

            imgUserImage.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View arg0) {
                   m_LVMainListener.onListLV_Profile_Click(userInfo);
               }
           });

            imgOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_LVMainListener.onListLV_Video_Click(userInfo);
                }
            });
            imgmsgOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_LVMainListener.onListLV_Msg_Click(userInfo);
                }
            });
            addfriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_LVMainListener.onListLVFriend_Click(userInfo);
                }
            });
        }


        // 마지막 항목까지 보면 더 불러오기 위해서.
        if (arrUserInfo.size() - 1 == position && position == no) {
            // This uses the same trigger as the main grid. With 30 users, binding position 29
            // calls onListLV_Add and moves no to 59. If the list then has 45 users, its last index
            // 44 is not 59, so no further requests follow.
            m_LVMainListener.onListLV_Add();
            no+=30;
        }

        return convertView;
    }

    // 추가 인터페이스
    public interface OnLVMainListener {
        /**
         * Called for taps on the row outside the photo and the three buttons, which have their own
         * handlers.
         */
        void onListLV_Click(UserInfo p_UserInfo);
        void onListLV_Video_Click (UserInfo p_UserInfo);
        void onListLV_Msg_Click(UserInfo p_UserInfo);
        void onListLVFriend_Click(UserInfo p_UserInfo);
        void onListLV_Profile_Click(UserInfo p_UserInfo);
        void onReadImage_Click(String strUrl);
        void onListLV_Add();
    }

}
