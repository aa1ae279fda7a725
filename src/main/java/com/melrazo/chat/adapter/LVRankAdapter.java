/*
 * Renders a ranked list of users in a ListView: each row shows the user's photo, nickname,
 * distance, motto, birth year, flag and video availability, plus a rank badge and reward amount.
 * The badge and reward depend on the row position, the user's sex and the period selected in
 * RankFragment.spnDay. Taps on the row, photo, video icon and message icon go to the
 * OnLVMainListener passed in. Paging works through the counter no: when the last row sits at index
 * no, the adapter calls onListLV_Add and moves no forward by 30. CustomTextView draws text with a
 * blue outline.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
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
import com.melrazo.chat.ui.fragment.RankFragment;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The adapter reads the caller's list through the same reference, so items the caller adds are
 * counted by getCount.
 */
public class LVRankAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<UserInfo> arrUserInfo;
    /**
     * The application context cast to ApplicationSetting, which supplies the Volley image loader
     * and the base URL for default face images.
     */
    private ApplicationSetting m_app = null;

    private OnLVMainListener m_LVMainListener = null;
    private MainActivity m_mainActivity = null;
    private ImageLoader m_volleyImageLoader = null;
    LayoutInflater inflater;

    /**
     * These fields hold the views of whichever row getView bound last. They are reassigned on
     * every call, so they never point at a fixed row.
     */
    private NetworkImageView imgUserImage;
    private ImageView imgVipLevel;
    private ImageView imgFlag;
    private ImageView imgOnOff;
    private ImageView imgSex;
    private TextView txtAge;
    private TextView txt_motto;
    private TextView txNick;
    private TextView txDistance;
    private TextView txRank;
    private ImageView img_rank;
    private ImageView img_rank_coin;

    private TextView img_txt;

    private ImageView imgmsgOnOff;
    private TextView txtOnOff;
    /**
     * Reloaded from assets on every bound row, then applied to the rank label img_txt.
     */
    Typeface font;
    CustomTextView cv;

    /**
     * Index of the row that triggers the next page request. It starts at 29 (the 30th row) and
     * grows by 30 after each request.
     */
    public int no = 29;
    public String version = "";


    // 콜백리스너 선언
    public interface OnLVMainListener {
        void onListLV_Click(UserInfo user);

        void onListLV_Profile_Click(UserInfo user);

        void onListLV_Video_Click(UserInfo user);

        void onListLV_Msg_Click(UserInfo user);

        void onReadImage_Click(String ImageUrl);

        /**
         * Called from getView when the last row of the list is shown and its index equals no.
         */
        void onListLV_Add();
    }

    /**
     * The context's application must be an ApplicationSetting, or the cast throws
     * ClassCastException. The listener may be null; then no row or icon click listeners are
     * attached.
     */
    public LVRankAdapter(Context mContext, ArrayList<UserInfo> userinfo, OnLVMainListener p_GNMainListener) {
        this.context = mContext;
        m_app = (ApplicationSetting) this.context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
        arrUserInfo = userinfo;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // LayoutInflater 서비스 할당
        m_LVMainListener = p_GNMainListener;
    }

    @Override
    public int getCount() {
        return arrUserInfo.size(); // Adapter 에서 관리하는 데이터 리스트의 아이템 수를 반환
    }

    @Override
    public Object getItem(int position) {
        return arrUserInfo.get(position); // Adapter 가 관리하는 데이터 리스트에서 position 에 위치한 데이터를 반환
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items shift in the list.
        return position; // 현재 아이템을 가져올 때 현재 포지션 값을 가져옴
    }

    // 특정 포지션에 해당하는 데이터를 화면에 실제 표시
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, so every view state set below must be set again on each
        // call. Otherwise values from the previous user would stay visible.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_rank_lv, parent, false);
        }


        // If the list holds null at this position, binding is skipped entirely, but the listeners
        // below are still wired.
        final UserInfo userInfo = arrUserInfo.get(position);
        if (userInfo != null) {
            imgUserImage = (NetworkImageView) convertView.findViewById(R.id.lv_img_face);
            imgVipLevel = (ImageView) convertView.findViewById(R.id.lv_img_level);
            imgFlag = (ImageView) convertView.findViewById(R.id.lv_img_flag);
            imgOnOff = (ImageView) convertView.findViewById(R.id.lv_img_off);
            txtOnOff = (TextView) convertView.findViewById(R.id.lv_video_txt);
            imgmsgOnOff = (ImageView) convertView.findViewById(R.id.lv_msg_img_off);

            txNick = (TextView) convertView.findViewById(R.id.lv_nick);
            txRank = (TextView) convertView.findViewById(R.id.lv_txt_rank);
            txDistance = (TextView) convertView.findViewById(R.id.lv_txt_distance);
            img_rank = (ImageView) convertView.findViewById(R.id.lv_img_rank);
            img_rank_coin = (ImageView) convertView.findViewById(R.id.lv_img_rank_coin);
            imgSex = (ImageView) convertView.findViewById(R.id.lv_img_sex);

            txtAge = (TextView) convertView.findViewById(R.id.lv_txt_age);
            img_txt = (TextView) convertView.findViewById(R.id.lv_img_txt);
            txt_motto = (TextView) convertView.findViewById(R.id.lv_txt_motto);

            font = Typeface.createFromAsset(context.getAssets(), "fonts/moeblus_bold_eng.TTF"); //assets폴더 밑의 fonts로 설정해 줍니다

            // From API 21 the photo is clipped to the outline of background_rounding, giving it
            // rounded corners. On older versions it stays a plain rectangle.
            if (Build.VERSION.SDK_INT >= 21) {
                GradientDrawable drawable = (GradientDrawable) context.getDrawable(R.drawable.background_rounding);
                imgUserImage.setBackground(drawable);
                imgUserImage.setClipToOutline(true);
            }

            img_txt.setTypeface(font);

            // A URL that is null, empty, or a single space counts as missing. A default face is
            // then loaded from the server: the male image for Sex 0, the female image for any
            // other value.
            if (userInfo.ImageUrl == null || " ".equals(userInfo.ImageUrl) || userInfo.ImageUrl.isEmpty()) {

                if (userInfo.Sex == 0) {
                    imgUserImage.setImageUrl(m_app.URL + "/images/img/user_face_m.png", m_volleyImageLoader);
                } else {
                    imgUserImage.setImageUrl(m_app.URL + "/images/img/user_face_f.png", m_volleyImageLoader);
                }
            } else {
                imgUserImage.setImageUrl(userInfo.ImageUrl, m_volleyImageLoader);
            }


            // Distance is stored as a string. Float.parseFloat throws NullPointerException on null
            // and NumberFormatException on non-numeric text, which would abort the whole row.
            String w_strDistance = Util.getUserDescription(Float.parseFloat(userInfo.Distance));
            txDistance.setText(w_strDistance);
            txNick.setText(userInfo.NickName);


            // Only Sex 1 gets the female icon and colour; every other value gets the male ones.
            // The initial assignment is overwritten in both branches. Color.parseColor throws if
            // the string resource is not a valid colour.
            String w_sexTxtColor = context.getString(R.string.txtcolor_sex_m);
            if (userInfo.Sex == 1) {
                imgSex.setImageResource(R.drawable.msg_img_f);
                w_sexTxtColor = context.getString(R.string.txtcolor_sex_f);
            } else {
                imgSex.setImageResource(R.drawable.msg_img_m);
                w_sexTxtColor = context.getString(R.string.txtcolor_sex_m);
            }
            txtAge.setTextColor(Color.parseColor(w_sexTxtColor));

            txt_motto.setText(userInfo.Motto);
            // Age is subtracted from the current calendar year to show a birth year. For example,
            // if the year is Y and Age is 25, the label reads Y−25.
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            thisYear = thisYear - userInfo.Age;
            String t = String.valueOf(thisYear);
            txtAge.setText(t);


            // 국기 코드 이름으로 drawable 리소스를 찾음
            int resId = context.getResources().getIdentifier(userInfo.FlagCode,
                    "drawable", context.getPackageName());
            // FlagCode must match a drawable name exactly. getIdentifier returns 0 when no
            // drawable has that name.
            imgFlag.setImageResource(resId);

            // The video badge and its label appear only when ChatStatus is not 1 and VideoState is
            // 1. Both branches set visibility explicitly because the row may be recycled.
            if (userInfo.ChatStatus == 1) {
                imgOnOff.setVisibility(View.GONE);
                txtOnOff.setVisibility(View.GONE);
            } else {
                if (userInfo.VideoState == 1) {
                    imgOnOff.setVisibility(View.VISIBLE);
                    txtOnOff.setVisibility(View.VISIBLE);

                } else {
                    imgOnOff.setVisibility(View.GONE);
                    txtOnOff.setVisibility(View.GONE);
                }
            }
            // The rank number is 1-based. Position 0 shows "1" followed by the main_spn_st string.
            img_txt.setText((position + 1) + context.getString(R.string.main_spn_st));
            // Positions 0–2 always show a gold, silver or bronze medal with a reward. Positions
            // 3–9 show a reward only when the spinner index is exactly 1, and position 10 and
            // beyond never show one. Female users (Sex 1) get the refund_coin icon and ten times
            // the heart amount of other users. For example, position 0 with spinner index 0 shows
            // 2,000 for Sex 1 and 200 otherwise.
            switch (position) {
                case 0: //gold
                    img_rank.setVisibility(View.VISIBLE);
                    img_rank.setImageResource(R.drawable.rank_gold);
                    if (userInfo.Sex == 1) { //여
                        // The period comes from a static spinner in RankFragment, which must
                        // already exist when rows are bound. Index 0 selects the first amount; any
                        // other index selects the larger one.
                        if (RankFragment.spnDay.getSelectedItemPosition() == 0) {
                            txRank.setText("2,000");
                        } else {
                            txRank.setText("10,000");
                        }
                        img_rank_coin.setImageResource(R.drawable.refund_coin);
                    } else {
                        if (RankFragment.spnDay.getSelectedItemPosition() == 0) {
                            txRank.setText("200");
                        } else {
                            txRank.setText("1,000");
                        }
                        img_rank_coin.setImageResource(R.drawable.rank_heart);
                    }
                    img_rank_coin.setVisibility(View.VISIBLE);
                    txRank.setVisibility(View.VISIBLE);
                    break;
                case 1: //silver
                    img_rank.setVisibility(View.VISIBLE);
                    img_rank.setImageResource(R.drawable.rank_silver);
                    if (userInfo.Sex == 1) { //여
                        if (RankFragment.spnDay.getSelectedItemPosition() == 0) {
                            txRank.setText("1,500");
                        } else {
                            txRank.setText("9,000");
                        }
                        img_rank_coin.setImageResource(R.drawable.refund_coin);
                    } else {
                        if (RankFragment.spnDay.getSelectedItemPosition() == 0) {
                            txRank.setText("150");
                        } else {
                            txRank.setText("900");
                        }
                        img_rank_coin.setImageResource(R.drawable.rank_heart);
                    }
                    img_rank_coin.setVisibility(View.VISIBLE);
                    txRank.setVisibility(View.VISIBLE);
                    break;
                case 2: //bronze
                    img_rank.setVisibility(View.VISIBLE);
                    img_rank.setImageResource(R.drawable.rank_bronze);
                    if (userInfo.Sex == 1) { //여
                        if (RankFragment.spnDay.getSelectedItemPosition() == 0) {
                            txRank.setText("1,000");
                        } else {
                            txRank.setText("8,000");
                        }

                        img_rank_coin.setImageResource(R.drawable.refund_coin);
                    } else {
                        if (RankFragment.spnDay.getSelectedItemPosition() == 0) {
                            txRank.setText("100");
                        } else {
                            txRank.setText("800");
                        }
                        img_rank_coin.setImageResource(R.drawable.rank_heart);
                    }
                    txRank.setVisibility(View.VISIBLE);
                    img_rank_coin.setVisibility(View.VISIBLE);

                    break;
                // From here down to position 9, only spinner index 1 produces a reward. With index
                // 0, or any index other than 1, the amount and icon are hidden.
                case 3:
                    img_rank.setImageResource(R.drawable.rank_nomal);
                    if (RankFragment.spnDay.getSelectedItemPosition() == 1) {
                        if (userInfo.Sex == 1) { //여
                            txRank.setText("7,000");
                            img_rank_coin.setImageResource(R.drawable.refund_coin);
                        } else {
                            txRank.setText("700");
                            img_rank_coin.setImageResource(R.drawable.rank_heart);
                        }
                        txRank.setVisibility(View.VISIBLE);
                        img_rank_coin.setVisibility(View.VISIBLE);
                    } else {

                        txRank.setVisibility(View.GONE);
                        img_rank_coin.setVisibility(View.GONE);
                    }

                    break;
                case 4:
                    img_rank.setImageResource(R.drawable.rank_nomal);
                    if (RankFragment.spnDay.getSelectedItemPosition() == 1) {
                        if (userInfo.Sex == 1) { //여
                            txRank.setText("6,000");
                            img_rank_coin.setImageResource(R.drawable.refund_coin);
                        } else {
                            txRank.setText("600");
                            img_rank_coin.setImageResource(R.drawable.rank_heart);
                        }
                        txRank.setVisibility(View.VISIBLE);
                        img_rank_coin.setVisibility(View.VISIBLE);
                    } else {

                        txRank.setVisibility(View.GONE);
                        img_rank_coin.setVisibility(View.GONE);
                    }


                    break;
                case 5:

                    img_rank.setImageResource(R.drawable.rank_nomal);
                    if (RankFragment.spnDay.getSelectedItemPosition() == 1) {
                        if (userInfo.Sex == 1) { //여
                            txRank.setText("5,000");
                            img_rank_coin.setImageResource(R.drawable.refund_coin);
                        } else {
                            txRank.setText("500");
                            img_rank_coin.setImageResource(R.drawable.rank_heart);
                        }
                        txRank.setVisibility(View.VISIBLE);
                        img_rank_coin.setVisibility(View.VISIBLE);
                    } else {
                        txRank.setVisibility(View.GONE);
                        img_rank_coin.setVisibility(View.GONE);
                    }

                    break;
                case 6:
                    img_rank.setImageResource(R.drawable.rank_nomal);
                    if (RankFragment.spnDay.getSelectedItemPosition() == 1) {
                        if (userInfo.Sex == 1) { //여
                            txRank.setText("4,000");
                            img_rank_coin.setImageResource(R.drawable.refund_coin);
                        } else {
                            txRank.setText("400");
                            img_rank_coin.setImageResource(R.drawable.rank_heart);
                        }
                        txRank.setVisibility(View.VISIBLE);
                        img_rank_coin.setVisibility(View.VISIBLE);
                    } else {

                        txRank.setVisibility(View.GONE);
                        img_rank_coin.setVisibility(View.GONE);
                    }

                    break;
                case 7:
                    img_rank.setImageResource(R.drawable.rank_nomal);

                    if (RankFragment.spnDay.getSelectedItemPosition() == 1) {
                        if (userInfo.Sex == 1) { //여
                            txRank.setText("3,000");
                            img_rank_coin.setImageResource(R.drawable.refund_coin);
                        } else {
                            txRank.setText("300");
                            img_rank_coin.setImageResource(R.drawable.rank_heart);
                        }
                        txRank.setVisibility(View.VISIBLE);
                        img_rank_coin.setVisibility(View.VISIBLE);
                    } else {
                        txRank.setVisibility(View.GONE);
                        img_rank_coin.setVisibility(View.GONE);
                    }


                    break;
                case 8:
                    img_rank.setImageResource(R.drawable.rank_nomal);
                    if (RankFragment.spnDay.getSelectedItemPosition() == 1) {
                        if (userInfo.Sex == 1) { //여
                            txRank.setText("2,000");
                            img_rank_coin.setImageResource(R.drawable.refund_coin);
                        } else {
                            txRank.setText("200");
                            img_rank_coin.setImageResource(R.drawable.rank_heart);
                        }
                        txRank.setVisibility(View.VISIBLE);
                        img_rank_coin.setVisibility(View.VISIBLE);
                    } else {

                        txRank.setVisibility(View.GONE);
                        img_rank_coin.setVisibility(View.GONE);
                    }

                    break;
                case 9:
                    img_rank.setImageResource(R.drawable.rank_nomal);
                    if (RankFragment.spnDay.getSelectedItemPosition() == 1) {
                        if (userInfo.Sex == 1) { //여
                            txRank.setText("1,000");
                            img_rank_coin.setImageResource(R.drawable.refund_coin);
                        } else {
                            txRank.setText("100");
                            img_rank_coin.setImageResource(R.drawable.rank_heart);
                        }
                        txRank.setVisibility(View.VISIBLE);
                        img_rank_coin.setVisibility(View.VISIBLE);
                    } else {
                        txRank.setVisibility(View.GONE);
                        img_rank_coin.setVisibility(View.GONE);
                    }

                    break;
                // Rows past the tenth keep the normal badge and never show a reward amount or
                // icon.
                default:
                    img_rank.setImageResource(R.drawable.rank_nomal);
                    txRank.setVisibility(View.GONE);
                    img_rank_coin.setVisibility(View.GONE);
                    break;
            }


        }


        // Listeners are attached on every bind so that each captures this call's userInfo. A
        // recycled view's old listener is replaced, so a tap never reports the previous user.
        if (m_LVMainListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_LVMainListener.onListLV_Click(userInfo);
                }
            });

            imgUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_LVMainListener.onListLV_Profile_Click(userInfo);
                }
            });

            imgOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_LVMainListener.onListLV_Video_Click(userInfo);
                }
            });

            imgmsgOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_LVMainListener.onListLV_Msg_Click(userInfo);
                }
            });

        }

        // 마지막 아이템이 표시되면 다음 30개를 요청
        if (arrUserInfo.size() - 1 == position) {
            // Trace: with 30 items, the last index is 29, which equals no, so onListLV_Add runs
            // and no becomes 59. The next request needs the list to reach 60 items and row 59 to
            // be shown. Redrawing row 29 does not call it again, because no has already moved.
            if (position == no) {
                m_LVMainListener.onListLV_Add();
                no += 30;
            }

        }

        return convertView;
    }


    /**
     * Draws the text twice: first as a blue stroke outline, then filled with the original colours
     * on top, so the glyphs appear outlined.
     */
    public class CustomTextView extends AppCompatTextView {

        public CustomTextView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // 현재의 Text 색깔을 저장한다.
            ColorStateList textColor = getTextColors();

            // 외곽선 설정 굵기를 설정한다.
            getPaint().setStyle(Paint.Style.STROKE);
            // A stroke width of 2 pixels, drawn around each glyph, sets the outline thickness.
            getPaint().setStrokeWidth(2);
            // 외곽선  Text 색깔을  설정한다.
            setTextColor(Color.BLUE);
            super.onDraw(canvas);

            // 테두리 설정을 해제한다.
            getPaint().setStyle(Paint.Style.FILL);
            // 기존의 Text 색깔로 설정한다.
            setTextColor(textColor);
            // The second pass fills the glyphs in their original colours over the blue stroke,
            // leaving only the outer edge of the stroke visible.
            super.onDraw(canvas);
        }
    }
}
