/*
 * Holds the views of one photo grid cell and turns a tap on the cell into either a short toast or
 * the launch of PhotoDetailViewActivity. The constructor looks up each child view once and
 * registers the holder itself as the cell's click listener. onClick takes all of its data back out
 * of those views, including the text views that carry ids, status and user fields. Whoever binds
 * the holder must therefore fill them before the cell can be tapped.
 */
package com.melrazo.chat.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.R;
import com.melrazo.chat.ui.PhotoDetailViewActivity;
import com.android.volley.toolbox.NetworkImageView;

import java.util.Calendar;
import java.util.List;

class PhotoHolders extends RecyclerView.ViewHolder implements View.OnClickListener{

    private List<ItemPhoto> itemList;
    public ImageView imagecover, imgUserImage_v, imgFlag, img_sex,imgUserfaceImage;
    public NetworkImageView imgUserImage;
    public TextView content,time,distance,hits,userid, photoid, userimage,usernickname, usersex, photostatus, userage, userflag;
    public TextView photo_item_gv_category, photo_item_gv_title, photo_item_gv_title_v, photo_item_gv_nicname, photo_item_gv_nicname_v,photo_item_gv_recoment,photo_item_gv_comment_cnt;

    public PhotoHolders(View itemView) {
        super(itemView);

        // The listener is registered once for the whole life of the holder, so the row being
        // tapped is known only through the text the views hold at that moment.
        itemView.setOnClickListener(this);
        imagecover = (ImageView) itemView.findViewById(R.id.photo_gv_img_corner);
        imgUserImage = (NetworkImageView) itemView.findViewById(R.id.photo_gv_img_face);
        imgUserImage_v = (ImageView) itemView.findViewById(R.id.photo_gv_img_face_v);
        imgUserfaceImage = (ImageView)itemView.findViewById(R.id.photo_gv_img_user);
        content = (TextView) itemView.findViewById(R.id.photo_item_gv_img_content);
        time = (TextView) itemView.findViewById(R.id.photo_item_gv_img_time);
        distance = (TextView) itemView.findViewById(R.id.photo_item_gv_distance);
        hits = (TextView) itemView.findViewById(R.id.photo_item_gv_img_hits);
        photostatus = (TextView) itemView.findViewById(R.id.photo_item_gv_img_status);
        photoid = (TextView) itemView.findViewById(R.id.photo_item_gv_img_photoid);
        userid = (TextView) itemView.findViewById(R.id.photo_item_gv_img_userid);
        usernickname = (TextView) itemView.findViewById(R.id.photo_item_gv_img_usernickname);
        usersex = (TextView) itemView.findViewById(R.id.photo_item_gv_img_usersex);
        userage =(TextView)itemView.findViewById(R.id.photo_item_gv_img_userage);
        userimage = (TextView) itemView.findViewById(R.id.photo_item_gv_img_userimage);
        userflag = (TextView) itemView.findViewById(R.id.photo_item_gv_img_userflag);
        photo_item_gv_category = (TextView) itemView.findViewById(R.id.photo_item_gv_category);
        photo_item_gv_title = (TextView) itemView.findViewById(R.id.photo_item_gv_title);
        photo_item_gv_title_v = (TextView) itemView.findViewById(R.id.photo_item_gv_title_v);
        photo_item_gv_nicname = (TextView) itemView.findViewById(R.id.photo_item_gv_nicname);
        photo_item_gv_nicname_v = (TextView) itemView.findViewById(R.id.photo_item_gv_nicname_v);
        photo_item_gv_recoment =(TextView) itemView.findViewById(R.id.photo_item_gv_recoment);
        photo_item_gv_comment_cnt = (TextView)itemView.findViewById(R.id.photo_item_gv_comment_cnt);
        imgFlag = (ImageView)itemView.findViewById(R.id.photo_item_gv_flag);
        img_sex = (ImageView)itemView.findViewById(R.id.photo_img_sex);
    }

    @Override
    public void onClick(View view) {
        // The status text must be a plain decimal string held as a String: the cast and parseInt
        // throw otherwise. Status 8 shows the approval string resource, 9 shows a fixed message,
        // and any other value opens the detail screen.
        if(Integer.parseInt((String) photostatus.getText()) == 8){
            Toast.makeText(view.getContext(), R.string.photo_photo_approval, Toast.LENGTH_SHORT).show();

        }else if(Integer.parseInt((String) photostatus.getText()) == 9){
            Toast.makeText(view.getContext(), "등록된 사진이 없습니다.", Toast.LENGTH_SHORT).show();

        }else {
            // Debug log under the tag "teg" of the values about to be sent; it does not change
            // what the intent carries.
            Log.d("teg", "content : " + content.getText() + " userid : " + userid.getText() + " time : " + time.getText() + " recomcnt : " + photo_item_gv_recoment.getText().toString() + " image : " + imgUserImage.getImageURL() + " usernicikname : " + usernickname.getText() + " usersex : " + usersex.getText() + " userage : " + userage.getText() + " userimage : " + userimage.getText() + " userflag : " + userflag.getText() + "hit" + hits.getText());
            Intent w_intent = new Intent(view.getContext(), PhotoDetailViewActivity.class);
            // getText() returns a CharSequence, so most extras are stored as CharSequence and the
            // receiver must read them that way; only recomcnt, image and userage go in as Strings.
            w_intent.putExtra("photoid", photoid.getText());
            w_intent.putExtra("content", content.getText());
            w_intent.putExtra("time", time.getText());
            w_intent.putExtra("recomcnt", photo_item_gv_recoment.getText().toString());
            // The image extra is the URL last set on the network image view, not text from a
            // label.
            w_intent.putExtra("image", imgUserImage.getImageURL());
            w_intent.putExtra("userid", userid.getText());
            w_intent.putExtra("usernickname", usernickname.getText());
            w_intent.putExtra("usersex", usersex.getText());
            int w_Year = Calendar.getInstance().get(Calendar.YEAR);
            // The age field holds a number that is subtracted from the current calendar year; a
            // field of 25 sends the current year minus 25 as a String. A non-numeric field throws
            // here, before the activity starts.
            int year = w_Year - Integer.parseInt(userage.getText().toString());
            w_intent.putExtra("userage", year + "");
            w_intent.putExtra("userimage", userimage.getText());
            w_intent.putExtra("userflag", userflag.getText());
            w_intent.putExtra("category",photo_item_gv_category.getText());
            w_intent.putExtra("title",photo_item_gv_title.getText());
            w_intent.putExtra("hits",hits.getText());
            // The activity is started from the tapped view's context, so it opens on top of
            // whatever screen shows the grid.
            view.getContext().startActivity(w_intent);
        }
    }
}
