/*
 * Feeds a list with one photo post followed by its comments, and sends user actions back through
 * OnPhotoDetailComListener. Position 0 is built by initWriting from the post info, and each later
 * position p shows comment p-1, so the row count is the comment count plus one. While rows near
 * the end are drawn, getView asks the listener for more comments. The header's recommend button
 * goes through the app's web helper and updates the shared post object on success. The post, the
 * comment list and the listener are given once to the constructor and kept by reference.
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
import com.melrazo.chat.data.PhotodetailComInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class PhotodetailComAdapter extends BaseAdapter{

    private ApplicationSetting m_app = null;

    LayoutInflater inflater;
    private Context context;
    private ImageLoader m_volleyImageLoader = null;

    /**
     * The post shown at position 0. The recommend handler changes its Recomcnt, and every rebuilt
     * header reads it again.
     */
    private PhotodetailComInfo m_WritingInfo;
    /**
     * Kept by reference, so comments the owner adds to this list appear once the adapter is told
     * the data changed.
     */
    private ArrayList<PhotodetailComInfo> m_arrCommentInfo;
    private OnPhotoDetailComListener m_OnReadListener;

    /**
     * Row position at which getView makes a second load-more call. It starts at 29 and grows by 30
     * each time it is reached.
     */
    public int no = 29;

    public PhotodetailComAdapter(Context p_context, PhotodetailComInfo p_WritingInfo, ArrayList<PhotodetailComInfo> p_arrCommentInfo, OnPhotoDetailComListener p_OnReadListener) {
        this.context = p_context;
        // The application context must be an ApplicationSetting or this cast throws. It supplies
        // the image loader, the getMe() user and the web helper used below.
        m_app = (ApplicationSetting) context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();

        m_WritingInfo = p_WritingInfo;
        m_arrCommentInfo = p_arrCommentInfo;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        m_OnReadListener = p_OnReadListener;
    }

    @Override
    public int getCount() {
        // One extra row for the post header, so an empty comment list still gives one row.
        return m_arrCommentInfo.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Shifted by one to skip the header; position 0 asks ArrayList for index -1, which throws.
        return m_arrCommentInfo.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A fresh view is inflated on every call and convertView is not used, so nothing from an
        // earlier row carries over.
        View view = null;

        // 첫번째 position은 글 본문이므로
        if (position == 0) {
            view = initWriting();
        } else {
            // Comment rows map to list index position - 1, so position 1 shows the first comment.
            final PhotodetailComInfo w_CommentInfo = m_arrCommentInfo.get(position - 1);
            view = inflater.inflate(R.layout.item_photodetail_comment, viewGroup, false);

            NetworkImageView imgUserImage = (NetworkImageView) view.findViewById(R.id.photodetailcomt_img_face);
            ImageView imgFlag = (ImageView) view.findViewById(R.id.photodetailcomt_img_flag);
            TextView txtNickName = (TextView) view.findViewById(R.id.photodetailcomt_txt_nickname);
            ImageView imgSex = (ImageView) view.findViewById(R.id.photodetailcomt_img_sex);
            TextView txtAge = (TextView) view.findViewById(R.id.photodetailcomt_txt_age);
            TextView txtRegTime = (TextView) view.findViewById(R.id.photodetailcomt_txt_regtime);
            TextView txtComment = (TextView) view.findViewById(R.id.photodetailcomt_txt_comment);
            ImageView btnProOrDel = (ImageView) view.findViewById(R.id.photodetailcomt_btn_profile);
            ImageView btngift = (ImageView)view.findViewById(R.id.photodetailcomt_gift);


            // Sex 0 takes the male default face and any other value the female one; the default
            // shows while the URL loads.
            if (w_CommentInfo.UserInfo.Sex == 0) {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
            } else {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
            }
            imgUserImage.setImageUrl(w_CommentInfo.UserInfo.ImageUrl, m_volleyImageLoader);

            // The flag code is looked up as a drawable name in this package; a code with no
            // matching drawable gives id 0.
            int flagCode = context.getResources().getIdentifier(w_CommentInfo.UserInfo.FlagCode, "drawable", context.getPackageName());
            imgFlag.setImageResource(flagCode);

            txtNickName.setText(w_CommentInfo.UserInfo.NickName);

            // 코멘트 안에  gift 있으면 선물 버튼 활성화
            if (w_CommentInfo.Comment.contains("####gift")) {
                String[] arr = w_CommentInfo.Comment.split("####gift");
                btngift.setVisibility(View.VISIBLE);

                txtComment.setText(arr[0]);
            } else {
                btngift.setVisibility(View.GONE);
                txtComment.setText(w_CommentInfo.Comment);
            }
            txtRegTime.setText(w_CommentInfo.Time);

            // Here Sex 1 picks the female icon and age colour, and any other value the male ones.
            if (w_CommentInfo.UserInfo.Sex == 1) {
                imgSex.setImageResource(R.drawable.msg_img_f);
                txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_f));
            } else {
                imgSex.setImageResource(R.drawable.msg_img_m);
                txtAge.setTextColor(context.getResources().getColor(R.color.main_sex_m));
            }
            int w_Year = Calendar.getInstance().get(Calendar.YEAR);
            // The shown age is the current calendar year minus UserInfo.Age.
            txtAge.setText(String.valueOf(w_Year - w_CommentInfo.UserInfo.Age));

            // The order of checks matters: the post owner sees a delete icon on every comment.
            // Otherwise the viewer's own comments get delete, comments by the post author get the
            // pfthis icon, and all others get the profile icon.
            if (m_WritingInfo.UserId == m_app.getMe().UserId) {
                btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
            } else if (w_CommentInfo.UserInfo.UserId == m_app.getMe().UserId) {
                btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
            } else if (w_CommentInfo.UserInfo.UserId == m_WritingInfo.UserId) {
                btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pfthis);
            } else {
                btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pf);
            }

            // 이미지 얼굴을 누를경우 프로필로 이동
            imgUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the face on a comment written by the post author does nothing; any
                    // other commenter's profile goes to the listener.
                    if (w_CommentInfo.UserInfo.UserId != m_WritingInfo.UserId) {
                        m_OnReadListener.onPhotoDetailComMoveProfile_Click(w_CommentInfo.UserInfo);
                    }
                }
            });

            // 프로필 or 삭제 버튼 눌렀을 경우
            btnProOrDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first branch also needs the post owner's UserId to be above 900. The
                    // second argument for deletion is the commenter's user id. If no branch
                    // matches (the commenter wrote the post and the viewer did not), the tap does
                    // nothing.
                    if (m_WritingInfo.UserId == m_app.getMe().UserId && m_WritingInfo.UserId > 900) {
                        m_OnReadListener.onPhotoDetailComDelComment_Click(w_CommentInfo.No, w_CommentInfo.UserInfo.UserId);
                    } else if (m_app.getMe().UserId == w_CommentInfo.UserInfo.UserId) {
                        m_OnReadListener.onPhotoDetailComDelComment_Click(w_CommentInfo.No, w_CommentInfo.UserInfo.UserId);
                    } else if (w_CommentInfo.UserInfo.UserId != m_WritingInfo.UserId) {
                        m_OnReadListener.onPhotoDetailComMoveProfile_Click(w_CommentInfo.UserInfo);
                    }
                }
            });
        }

        // Position counts the header, so this fires on the second-to-last row: with 5 comments the
        // positions run 0 to 5 and the call comes at 4. With one comment it fires on the header,
        // and with none it never fires.
        if (m_arrCommentInfo.size() - 1 == position) {
            m_OnReadListener.onPhotoDetailComAdd();
        }

        // When that row is also position no, the listener is called a second time in the same pass
        // and no moves on by 30. With 30 comments, position 29 makes both calls and no becomes 59,
        // so the next double call needs 60 comments.
        if (m_arrCommentInfo.size() - 1 == position && position == no) {
            m_OnReadListener.onPhotoDetailComAdd();
            no += 30;
        }

        return view;
    }


    private View initWriting() {

        // Inflated with no parent, so the root's XML layout params are not resolved against the
        // list here.
        View p_view = inflater.inflate(R.layout.item_photodetail_view, null, false);

        //윗 부분
        LinearLayout layout = (LinearLayout)p_view.findViewById(R.id.photodetailmain_ll_user);
        NetworkImageView topimgUserImage = (NetworkImageView)p_view.findViewById(R.id.photodetailmain_img_face);
        ImageView imgFlag = (ImageView)p_view.findViewById(R.id.photodetailmain_img_flag);
        TextView txtNickName = (TextView)p_view.findViewById(R.id.photodetailmain_txt_nickname);
        ImageView imgSex = (ImageView)p_view.findViewById(R.id.photodetailmain_img_sex);
        TextView txtAge = (TextView)p_view.findViewById(R.id.photodetailmain_txt_age);
        TextView txthits = (TextView)p_view.findViewById(R.id.photodetailmain_txt_hits);
        TextView txttitle = (TextView)p_view.findViewById(R.id.photodetailmain_txt_title);
        TextView txtcategory = (TextView)p_view.findViewById(R.id.photodetailmain_txt_category);

        txthits.setText(m_WritingInfo.Hits);
        txttitle.setText(m_WritingInfo.Title);
        txtcategory.setText(m_WritingInfo.Category);

        if (m_WritingInfo.UserSex == 1) {
            topimgUserImage.setDefaultImageResId(R.drawable.user_face_f);
        } else {
            topimgUserImage.setDefaultImageResId(R.drawable.user_face_m);
        }
        topimgUserImage.setImageUrl(m_WritingInfo.UserImageUrl, m_volleyImageLoader);

        // Userflag packs several fields: two characters of flag drawable name, then one digit read
        // as VideoState, then the motto. For example "ab1xyz" gives flag "ab", VideoState 1 and
        // motto "xyz". It needs at least three characters with a digit third, or this line and the
        // profile and gift handlers throw.
        int flagCode = p_view.getContext().getResources().getIdentifier(m_WritingInfo.Userflag.substring(0, 2), "drawable", p_view.getContext().getPackageName());
        imgFlag.setImageResource(flagCode);

        txtNickName.setText(m_WritingInfo.UserNickName);

        // These string resources hold colour text for Color.parseColor, which throws on anything
        // that is not a valid colour string.
        String w_sexTxtColor = p_view.getContext().getString(R.string.txtcolor_sex_m);
        //성별일 경우
        if (m_WritingInfo.UserSex == 0) {
            imgSex.setImageResource(R.drawable.msg_img_m);
            w_sexTxtColor = p_view.getContext().getString(R.string.txtcolor_sex_m);
        } else {
            imgSex.setImageResource(R.drawable.msg_img_f);
            w_sexTxtColor = p_view.getContext().getString(R.string.txtcolor_sex_f);
        }
        //색상을 정해줌
        txtAge.setTextColor(Color.parseColor(w_sexTxtColor));
        // Same age rule as the comment rows: current year minus Userage.
        int w_Year = Calendar.getInstance().get(Calendar.YEAR);
        txtAge.setText(String.valueOf(w_Year - m_WritingInfo.Userage));



        topimgUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A UserInfo is rebuilt from the post fields and the packed Userflag, with
                // VipLevel set to 0, and handed to the profile callback.
                UserInfo userprofile = new UserInfo();
                userprofile.UserId = m_WritingInfo.UserId;
                userprofile.ImageUrl = m_WritingInfo.UserImageUrl;
                userprofile.NickName= m_WritingInfo.UserNickName;
                userprofile.Age= m_WritingInfo.Userage;
                userprofile.VideoState = Integer.parseInt(m_WritingInfo.Userflag.substring(2,3));
                userprofile.VipLevel =0;
                userprofile.FlagCode = m_WritingInfo.Userflag.substring(0,2);
                userprofile.Sex = m_WritingInfo.UserSex;
                userprofile.Motto = m_WritingInfo.Userflag.substring(3);
                m_OnReadListener.onPhotoDetailComMoveProfile_Click(userprofile);
            }
        });

        //아래부분
        NetworkImageView imgPhoto = (NetworkImageView) p_view.findViewById(R.id.photodetail_view_img);
        TextView txtContent = (TextView) p_view.findViewById(R.id.photodetail_view_content);

        TextView txtTime = (TextView) p_view.findViewById(R.id.photodetail_view_time);
        TextView txtRecommend = (TextView)p_view.findViewById(R.id.photodetail_view_recom);

        LinearLayout ll_btn_Commend = (LinearLayout) p_view.findViewById(R.id.photodetail_view_btn_commend);
        LinearLayout ll_btn_Gift = (LinearLayout) p_view.findViewById(R.id.photodetail_read_btn_gift);

        // The photo is shown only when the URL is neither empty nor a single space; otherwise it
        // is GONE and takes no space. A null URL throws on isEmpty.
        if (!m_WritingInfo.ImageUrl.isEmpty() && !"".equals(m_WritingInfo.ImageUrl) && !" ".equals(m_WritingInfo.ImageUrl)) {
            imgPhoto.setImageUrl(m_WritingInfo.ImageUrl, m_volleyImageLoader);
            imgPhoto.setVisibility(View.VISIBLE);
        }else{
            imgPhoto.setVisibility(View.GONE);
        }

        // The body text follows the same rule as the photo URL.
        if (!m_WritingInfo.Content.isEmpty() && !"".equals(m_WritingInfo.Content) && !" ".equals(m_WritingInfo.Content)) {
            txtContent.setVisibility(View.VISIBLE);
            txtContent.setText(m_WritingInfo.Content);
        }else{
            txtContent.setVisibility(View.GONE);
        }
        txtTime.setText(m_WritingInfo.Time);
        txtRecommend.setText(Integer.toString(m_WritingInfo.Recomcnt));
        txtRecommend.setText(Integer.toString(m_WritingInfo.Recomcnt));


        // Recommend and gift buttons appear only to viewers who did not write the post.
        if (m_app.getMe().UserId != m_WritingInfo.UserId) {
            ll_btn_Commend.setVisibility(View.VISIBLE);
            ll_btn_Gift.setVisibility(View.VISIBLE);
        } else {
            ll_btn_Commend.setVisibility(View.GONE);
            ll_btn_Gift.setVisibility(View.GONE);
        }

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_OnReadListener != null) {
                    // Passes the post's photo URL to the listener when one is set.
                    m_OnReadListener.onPhotoDetailComImage_Click(m_WritingInfo.ImageUrl);
                }
            }
        });

        ll_btn_Commend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told once the request succeeds, so its reload of the comments
                // is not cancelled by this request. A failed request leaves the count unchanged.
                m_app.getWeb().recommendPhoto(context, m_app.getMe().UserId,  m_WritingInfo.No, new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        m_OnReadListener.onPhotoDetailComRecommend_Click(m_WritingInfo.No);
                        // The count is raised on the shared post object, so headers rebuilt later
                        // show it without another fetch; a Recomcnt of 4 becomes 5 on the label.
                        m_WritingInfo.Recomcnt = m_WritingInfo.Recomcnt + 1;
                        txtRecommend.setText(Integer.toString(m_WritingInfo.Recomcnt));

                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        // The server error message is used as a string resource name. An unknown
                        // name gives id 0, and the message text itself is then shown.
                        int serverErrCode = context.getResources().getIdentifier(p_strErrorMsg, "string", context.getPackageName());
                        String w_errMsg = serverErrCode != 0 ? context.getString(serverErrCode) : p_strErrorMsg;
                        Toast.makeText(context, w_errMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        ll_btn_Gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the same UserInfo as the face tap, but sends it to onCommunityViewGift.
                UserInfo userprofile = new UserInfo();
                userprofile.UserId = m_WritingInfo.UserId;
                userprofile.ImageUrl = m_WritingInfo.UserImageUrl;
                userprofile.NickName= m_WritingInfo.UserNickName;
                userprofile.Age= m_WritingInfo.Userage;
                userprofile.VideoState = Integer.parseInt(m_WritingInfo.Userflag.substring(2,3));
                userprofile.VipLevel =0;
                userprofile.FlagCode = m_WritingInfo.Userflag.substring(0,2);
                userprofile.Sex = m_WritingInfo.UserSex;
                userprofile.Motto = m_WritingInfo.Userflag.substring(3);
                m_OnReadListener.onCommunityViewGift(userprofile);

            }
        });

        return p_view;

    }

    /**
     * Maps 1 to 9 onto the category_01 to category_09 strings; any other value, including 0, falls
     * back to category_01.
     */
    private String checkCategory(int p_Category) {

        String w_Category = context.getString(R.string.category_01);

        switch (p_Category) {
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

    /**
     * Callbacks to the host: delete and profile come from comment rows; image, recommend, gift and
     * profile come from the header; onPhotoDetailComAdd comes from getView when more comments are
     * wanted.
     */
    public interface OnPhotoDetailComListener {

        /**
         * The second argument carries the comment author's user id.
         */
        public void onPhotoDetailComDelComment_Click(int commentNo, int pos);

        public void onPhotoDetailComMoveProfile_Click(UserInfo p_UserInfo);

        public void onPhotoDetailComImage_Click(String p_ImgUrl);

        public void onPhotoDetailComRecommend_Click(int p_WritingNo);

        public void onPhotoDetailComAdd();

        public void onCommunityViewGift(UserInfo p_UserInfo);
    }





}
