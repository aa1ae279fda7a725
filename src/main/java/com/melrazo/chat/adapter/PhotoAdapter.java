/*
 * Binds a list of ItemPhoto entries into RecyclerView rows, choosing one of three ways of filling
 * the row from the numeric status each item carries. Statuses 8 and 9 put a fixed drawable
 * (photo_approval or photo_null) where the photo would go, and every other status loads the photo
 * itself. Each branch repeats the same steps: pick an avatar URL with a sex-based default, label
 * the category, shorten the title and nickname, format distance and age, and tint by sex. Raw item
 * fields such as photo id, user id, sex and status are also copied into text views on the holder.
 * Images load asynchronously through Glide and, for the content image, also through the
 * application's Volley ImageLoader.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoHolders>  {

    /**
     * Overwritten on every bind with the status of the row being bound, so after scrolling it
     * holds the status of whichever row was bound last rather than of any particular row.
     */
    public int photostatus;

    /**
     * Obtained once from the application object and used only in the default branch, for
     * setImageUrl on imgUserImage.
     */
    private ImageLoader m_volleyImageLoader = null;
    private ApplicationSetting m_app = null;

    /**
     * Held by reference, not copied, so later changes the caller makes to this list appear after a
     * notify call; getItemCount reads its size directly.
     */
    private List<ItemPhoto> itemList;
    private Context context;

    public PhotoAdapter(Context context, List<ItemPhoto> itemList) {
        this.itemList = itemList;
        this.context = context;
        // The cast requires the application context to be an ApplicationSetting; any other
        // Application class throws ClassCastException here.
        m_app = (ApplicationSetting) context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
    }

    @Override
    public PhotoHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every status branch writes into views of this one layout, so the holder type is the same
        // for all rows.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_detail_list_gv, null);
        PhotoHolders rcv = new PhotoHolders(layoutView);

        return rcv;
    }

    @Override
    public void onBindViewHolder(PhotoHolders holder,int position) {
                // Integer.parseInt throws NumberFormatException if the status string is not a
                // plain integer, so every item must carry a numeric status; the parsed value
                // selects the branch below.
                photostatus = Integer.parseInt(itemList.get(position).getStatus());

        // Status 8 shows the photo_approval drawable in place of the content image but still fills
        // the author's avatar, time and counters.
        if(photostatus == 8) {
            holder.imgUserImage_v.setImageResource(R.drawable.photo_approval);
            holder.time.setText(itemList.get(position).getTime());

            String loadurl;
            // The null test must come first so that isEmpty is never called on null; a single
            // space is treated the same as an empty URL.
            if (itemList.get(position).m_userinfo.ImageUrl != null &&
                    !" ".equals(itemList.get(position).m_userinfo.ImageUrl) &&
                    !itemList.get(position).m_userinfo.ImageUrl.isEmpty()) {
                loadurl = itemList.get(position).m_userinfo.ImageUrl;
            } else {
                // Sex 0 picks the user_face_m default under ApplicationSetting.URL, and any other
                // value picks user_face_f.
                if (itemList.get(position).m_userinfo.Sex == 0) {
                    loadurl = ApplicationSetting.URL + "/images/img/user_face_m.png";
                } else {
                    loadurl = ApplicationSetting.URL + "/images/img/user_face_f.png";
                }
            }

            // Context.getDrawable(int) and setClipToOutline need API 21, so older devices keep a
            // square avatar. The cast assumes background_rounding inflates to a shape drawable,
            // and clipping to its outline makes the loaded avatar follow that rounded shape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                GradientDrawable drawable = (GradientDrawable) context.getDrawable(R.drawable.background_rounding);
                holder.imgUserfaceImage.setBackground(drawable);
                holder.imgUserfaceImage.setClipToOutline(true);
            }

            // Glide fetches the URL asynchronously and centre-crops it into the avatar view, so
            // the image may appear after bind returns.
            Glide.with(context)
                    .load(loadurl)
                    .centerCrop()
                    .into(holder.imgUserfaceImage);

            // Categories 0 to 3 map to bracketed labels built from string resources. Any other
            // value leaves the label untouched, so it keeps whatever text the holder last showed.
            if (itemList.get(position).getCategory() == 0) {
                holder.photo_item_gv_category.setText("[" + context.getString(R.string.photalk) + "]");
            } else if (itemList.get(position).getCategory() == 1) {
                holder.photo_item_gv_category.setText("[" + context.getString(R.string.funny) + "]");
            } else if (itemList.get(position).getCategory() == 2) {
                holder.photo_item_gv_category.setText("[" + context.getString(R.string.self) + "]");
            } else if (itemList.get(position).getCategory() == 3) {
                holder.photo_item_gv_category.setText("[" + context.getString(R.string.Etc) + "]");
            }

            holder.hits.setText("" + itemList.get(position).hits);

            // Titles longer than 11 characters are cut to 11 plus "...": "Sunset at the pier"
            // becomes "Sunset at t...". The full title still goes to photo_item_gv_title below.
            if(itemList.get(position).title.length()>11){
                holder.photo_item_gv_title_v.setText(itemList.get(position).title.substring(0,11)+"...");
            }
            else {
                holder.photo_item_gv_title_v.setText(itemList.get(position).title);
            }
            holder.photo_item_gv_title.setText(itemList.get(position).title);
            holder.photo_item_gv_nicname.setText(itemList.get(position).m_userinfo.NickName);
            // Nicknames longer than 7 characters are cut to 7 with no ellipsis, so "Moonlight"
            // becomes "Moonlig". NickName must not be null, since length is called on it.
            if(itemList.get(position).m_userinfo.NickName.length()>7){
                holder.photo_item_gv_nicname_v.setText(itemList.get(position).m_userinfo.NickName.substring(0,7));
            }
            else {
                holder.photo_item_gv_nicname_v.setText(itemList.get(position).m_userinfo.NickName);
            }
            holder.photo_item_gv_recoment.setText(itemList.get(position).recomcnt);

            holder.photoid.setText(itemList.get(position).getPhotoid());
            holder.usernickname.setText(itemList.get(position).getUsernickname());
            // The sex test further down reads this view's text back, so this must be set before
            // it.
            holder.usersex.setText(itemList.get(position).getUsersex());

            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);

            // Age is the current calendar year minus the parsed getUserage value, so that value
            // must be a numeric year string or parseInt throws.
            int userage = thisYear - Integer.parseInt(itemList.get(position).getUserage());
            // Distance is stored as a string and must parse as a float; Util.getUserDescription
            // turns the number into the displayed distance text.
            String w_strDistance = Util.getUserDescription(Float.parseFloat(itemList.get(position).m_userinfo.Distance));

            holder.distance.setText(w_strDistance);
            holder.userage.setText(userage + "");
            // Only the exact text "1" selects the female icon and colour; any other sex value,
            // including an empty one, gets the male ones.
            if (holder.usersex.getText().toString().equals("1")) {
                holder.img_sex.setImageResource(R.drawable.msg_img_f);
                holder.userage.setTextColor(context.getResources().getColor(R.color.main_sex_f));
            } else {
                holder.img_sex.setImageResource(R.drawable.msg_img_m);
                holder.userage.setTextColor(context.getResources().getColor(R.color.main_sex_m));
            }
            holder.userage.setText(itemList.get(position).getUserage());

            holder.userimage.setText(itemList.get(position).getUserimage());
            holder.userflag.setText(itemList.get(position).getUserflagcode());
            holder.photostatus.setText(itemList.get(position).getStatus());
            holder.userid.setText(itemList.get(position).userid);
            holder.photo_item_gv_comment_cnt.setText(""+itemList.get(position).comments);
        }else if(photostatus == 9){
            // Status 9 shows the photo_null drawable and, unlike status 8, sets no avatar, time or
            // hit-count view.
            holder.imgUserImage_v.setImageResource(R.drawable.photo_null);

                if (itemList.get(position).getCategory() == 0) {
                    holder.photo_item_gv_category.setText("[" + context.getString(R.string.photalk) + "]");
                } else if (itemList.get(position).getCategory() == 1) {
                    holder.photo_item_gv_category.setText("[" + context.getString(R.string.funny) + "]");
                } else if (itemList.get(position).getCategory() == 2) {
                    holder.photo_item_gv_category.setText("[" + context.getString(R.string.self) + "]");
                } else if (itemList.get(position).getCategory() == 3) {
                    holder.photo_item_gv_category.setText("[" + context.getString(R.string.Etc) + "]");
                }

            holder.photo_item_gv_title.setText(""+itemList.get(position).hits);


            if(itemList.get(position).m_userinfo.NickName.length()>7){
                holder.photo_item_gv_nicname_v.setText(itemList.get(position).m_userinfo.NickName.substring(0,7));
            }else{
                holder.photo_item_gv_nicname_v.setText(itemList.get(position).m_userinfo.NickName);
            }

            if(itemList.get(position).title.length()>11){
                holder.photo_item_gv_title_v.setText(itemList.get(position).title.substring(0,11)+"...");
            }else{
                holder.photo_item_gv_title_v.setText(itemList.get(position).title);
            }

            holder.photo_item_gv_title.setText(itemList.get(position).title);
            holder.photo_item_gv_nicname.setText(itemList.get(position).m_userinfo.NickName);
            holder.photo_item_gv_recoment.setText(itemList.get(position).recomcnt);
            holder.photoid.setText(itemList.get(position).getPhotoid());
            holder.usernickname.setText(itemList.get(position).getUsernickname());
            holder.usersex.setText(itemList.get(position).getUsersex());

            // The same float-parse precondition on Distance applies as in the status 8 branch.
            String w_strDistance = Util.getUserDescription(Float.parseFloat(itemList.get(position).m_userinfo.Distance));

            holder.distance.setText(w_strDistance);

            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);

            int userage = thisYear - Integer.parseInt(itemList.get(position).getUserage());

            holder.userage.setText(userage + "");
            if (holder.usersex.getText().toString().equals("1")) {
                holder.img_sex.setImageResource(R.drawable.msg_img_f);
                holder.userage.setTextColor(context.getResources().getColor(R.color.main_sex_f));
            } else {
                holder.img_sex.setImageResource(R.drawable.msg_img_m);
                holder.userage.setTextColor(context.getResources().getColor(R.color.main_sex_m));
            }
            holder.userage.setText(itemList.get(position).getUserage());

            holder.userimage.setText(itemList.get(position).getUserimage());
            holder.userflag.setText(itemList.get(position).getUserflagcode());
            holder.photostatus.setText(itemList.get(position).getStatus());
            holder.userid.setText(itemList.get(position).userid);
            holder.photo_item_gv_comment_cnt.setText(""+itemList.get(position).comments);
        }else {

            // The content URL goes to imgUserImage through the Volley ImageLoader, and the same
            // URL is loaded again with Glide into imgUserImage_v below, so both image views show
            // the photo.
            holder.imgUserImage.setImageUrl(itemList.get(position).getContentImage(), m_volleyImageLoader);
            holder.time.setText(itemList.get(position).getTime());

            String loadurl;
            if (itemList.get(position).m_userinfo.ImageUrl != null &&
                    !" ".equals(itemList.get(position).m_userinfo.ImageUrl) &&
                    !itemList.get(position).m_userinfo.ImageUrl.isEmpty()) {
                loadurl = itemList.get(position).m_userinfo.ImageUrl;
            } else {
                if (itemList.get(position).m_userinfo.Sex == 0) {
                    loadurl = ApplicationSetting.URL + "/images/img/user_face_m.png";
                } else {
                    loadurl = ApplicationSetting.URL + "/images/img/user_face_f.png";
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                GradientDrawable drawable = (GradientDrawable) context.getDrawable(R.drawable.background_rounding);
                holder.imgUserfaceImage.setBackground(drawable);
                holder.imgUserfaceImage.setClipToOutline(true);
            }

            Glide.with(context)
                    .load(loadurl)
                    .centerCrop()
                    .into(holder.imgUserfaceImage);

            // loadurl is reused for the content image only after the avatar request has already
            // been issued with its earlier value.
            loadurl = itemList.get(position).getContentImage();
            Glide.with(context)
                    .load(loadurl)
                    .centerCrop()
                    .into(holder.imgUserImage_v);

            // The flag drawable is looked up by a resource name taken from FlagCode; getIdentifier
            // returns 0 when no drawable has that name.
            int flagCode = context.getResources().getIdentifier(itemList.get(position).m_userinfo.FlagCode, "drawable", context.getPackageName());
            holder.imgFlag.setImageResource(flagCode);

                if (itemList.get(position).getCategory() == 0) {
                    holder.photo_item_gv_category.setText("[" + context.getString(R.string.photalk) + "]");
                } else if (itemList.get(position).getCategory() == 1) {
                    holder.photo_item_gv_category.setText("[" + context.getString(R.string.funny) + "]");
                } else if (itemList.get(position).getCategory() == 2) {
                    holder.photo_item_gv_category.setText("[" + context.getString(R.string.self) + "]");
                } else if (itemList.get(position).getCategory() == 3) {
                    holder.photo_item_gv_category.setText("[" + context.getString(R.string.Etc) + "]");
                }

            if(itemList.get(position).title.length()>11){
                holder.photo_item_gv_title_v.setText(itemList.get(position).title.substring(0,11)+"...");
            }else{
                holder.photo_item_gv_title_v.setText(itemList.get(position).title);
            }

            holder.photo_item_gv_title.setText(itemList.get(position).title);
            holder.photo_item_gv_nicname.setText(itemList.get(position).m_userinfo.NickName);
            holder.photo_item_gv_recoment.setText(itemList.get(position).recomcnt);
            holder.content.setText(itemList.get(position).content);
            holder.hits.setText("" +itemList.get(position).hits);
            holder.userid.setText(itemList.get(position).userid);
            String w_strDistance = Util.getUserDescription(Float.parseFloat(itemList.get(position).m_userinfo.Distance));
            holder.distance.setText(w_strDistance);

            if(itemList.get(position).m_userinfo.NickName.length()>7){
                holder.photo_item_gv_nicname_v.setText(itemList.get(position).m_userinfo.NickName.substring(0,7));
            }else{
                holder.photo_item_gv_nicname_v.setText(itemList.get(position).m_userinfo.NickName);
            }

            holder.photoid.setText(itemList.get(position).getPhotoid());
            holder.usernickname.setText(itemList.get(position).getUsernickname());
            holder.usersex.setText(itemList.get(position).getUsersex());

            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);

            int userage = thisYear - Integer.parseInt(itemList.get(position).getUserage());

            holder.userage.setText(userage + "");
            if (holder.usersex.getText().toString().equals("1")) {
                holder.img_sex.setImageResource(R.drawable.msg_img_f);
                holder.userage.setTextColor(context.getResources().getColor(R.color.main_sex_f));
            } else {
                holder.img_sex.setImageResource(R.drawable.msg_img_m);
                holder.userage.setTextColor(context.getResources().getColor(R.color.main_sex_m));
            }

            holder.userimage.setText(itemList.get(position).getUserimage());
            // userflag holds the flag code, VideoState and Motto joined with no separator, whereas
            // the other two branches store the flag code alone.
            holder.userflag.setText(itemList.get(position).getUserflagcode()+itemList.get(position).m_userinfo.VideoState+itemList.get(position).m_userinfo.Motto);
            holder.photostatus.setText(itemList.get(position).getStatus());

            holder.photo_item_gv_comment_cnt.setText(""+itemList.get(position).comments);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every item, including those with status 8 or 9, so each entry gets a row.
        return this.itemList.size();
    }
}
