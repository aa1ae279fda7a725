/*
 * Pages through a target user's photos in a ViewPager and skips entries whose image and new_image
 * are both the string "null". Because of the skipping, pager positions and list indices differ,
 * and rawIndex translates between them. Each page loads its image with Picasso. A photo with
 * imageStatus 1 outside the free range is shown blurred with an unlock button; the button calls
 * the server, records the unlock in the local database and then reveals the page through
 * unlockImage. Pages are remembered by position in views so the unlock callback can find its
 * layout later.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.util.BlurImage;
import com.android.volley.toolbox.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

/*****************************************
 * 사진 이력 adapter
 *****************************************/
public class PhotoHistoryAdapter extends PagerAdapter {
    /**
     * Maps each pager position to the layout built for it. Entries are added in instantiateItem
     * and never removed, so unlockImage can still look up a page by its position.
     */
    private SparseArray<View> views = new SparseArray<View>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Reassigned by every instantiateItem call; each call returns and stores the value it has just
     * inflated.
     */
    private View imageLayout;

    private ApplicationSetting m_app;
    private ImageLoader m_volleyImageLoader;
    private UserInfo targetUser;
    private List<Net.UserImage> photos;

    public PhotoHistoryAdapter(Context p_context, List<Net.UserImage> photos, int myPhotoCount, UserInfo targetUser){
        this.context = p_context;
        this.photos = photos;
        this.myPhotoCount = myPhotoCount;
        this.targetUser = targetUser;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_app = (ApplicationSetting) p_context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
    }

    /**
     * Takes a pager position, not a list index, and returns the matching entry after skipping the
     * entries marked "null".
     */
    public Net.UserImage getObject(int position){
        return photos.get(rawIndex(position));
    }

    /**
     * Walks the list counting only entries that have an image and returns the list index where
     * that count reaches position. With entries [A, null/null, B], position 1 skips index 1 and
     * returns 2. A position past the last visible entry is returned unchanged.
     */
    private int rawIndex(int position) {
        int count = -1;
        for (int i = 0; i < photos.size(); i++) {
            Net.UserImage userImage = photos.get(i);
            if (userImage.image.equals("null") && userImage.new_image.equals("null"))
                continue;
            if (++count == position)
                return i;
        }
        return position;
    }

    /**
     * 페이지 count
     */
    @Override
    public int getCount() {
        // Counts only entries where image or new_image is not "null", matching exactly the entries
        // rawIndex counts.
        int totalImage = 0;

        for(Net.UserImage userImage : photos) {
            // equals is called on both fields, so neither may be null; the string "null" marks an
            // absent image.
            if (userImage.image.equals("null") && userImage.new_image.equals("null"))
                continue;

            ++totalImage;
        }
            return totalImage;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * A single Target shared by the whole adapter and replaced on every instantiateItem; each
     * page's own Target stays reachable through its image view's tag.
     */
    private Target target;
    private int myPhotoCount;           // 자기 사진 전시 개수
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        imageLayout = inflater.inflate(R.layout.item_photo_history, container, false);

        final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.pro_img_face);
        final LinearLayout unlockDlgLayout = (LinearLayout)imageLayout.findViewById(R.id.unlock_layout);
        LinearLayout unlockBtnLayout = (LinearLayout)imageLayout.findViewById(R.id.unlock_btn);

        /***********************************************
         * 처음 2개는 열람 가능한 사진이다.
         * 그 뒤부터는 자신의 사진 전시 개수만큼은 무료로 접근가능하다.
         * 자신의 사진 전시 개수를 넘으면 유료로 열람한다.
         ***********************************************/
        unlockDlgLayout.setVisibility(View.GONE);
        // Blurs the loaded bitmap with BlurImage.fastblur before showing it; load failures and the
        // placeholder stage do nothing.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                imageView.setImageBitmap(BlurImage.fastblur(bitmap, 1.0f, 50));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // An entry with no image makes this method return null, and isViewFromObject then matches
        // no view for that page.
        final int index = rawIndex(position);
        if (photos.get(index).image.equals("null") &&
                photos.get(index).new_image.equals("null"))
            return null;

        // imageStatus 1 pages load the image, possibly locked; status 0 shows the photo_approval
        // drawable; any other status leaves the image view empty.
        if (photos.get(index).imageStatus == 1){
            boolean isUserImageUnlocked = m_app.getDbManager().isUserImageUnlocked(targetUser.UserId, photos.get(index).image);

            /********************************
             * 1. 이미 열람한 비밀 사진인가?
             * 2. 자신의 사진 전시개수 --> 나의 사진 전시 개수 이내의 위치이면 비밀 사진 무료 열람이 가능
             *    단 비밀사진을 열람하게 되는경우 열람되었다는 이력 관리를 위해 항상 로컬 디비에 저장 한다.
             *******************************/
            if(position >= 2 && myPhotoCount - 1 < position && !isUserImageUnlocked &&
                    m_app.getMe().Sex == 0 && targetUser.Sex == 1) {
                // The lock applies only when all of these hold: the position is at least 2, the
                // position is not below myPhotoCount, no unlock is stored locally for this user
                // and image, the viewer's Sex is 0 and the target's is 1. With myPhotoCount 3,
                // positions 0 to 2 open freely and position 3 is the first that can be locked.
                // Picasso keeps Targets weakly, so the tag keeps this one alive until the bitmap
                // arrives.
                imageView.setTag(target);
                Picasso.with(context).load(photos.get(index).image)
                        .error(R.drawable.image_not_found)
                        .into(target);

                unlockDlgLayout.setVisibility(View.VISIBLE);
                unlockBtnLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The server call receives only the two user ids; the specific image is
                        // recorded locally, and only on success.
                        m_app.getWeb().unlockUserImage(context, m_app.getMe().UserId, targetUser.UserId, new Net.OnResponseListener() {
                            @Override
                            public void onSuccess(Net.ResponseResult p_result) {
                                // The success result is cast to UserHeartResult, and its UserHeart
                                // replaces the viewer's heart balance and is saved before the
                                // unlock is recorded and the page is revealed.
                                Net.UserHeartResult w_result = (Net.UserHeartResult) p_result;
                                m_app.getMe().Heart = w_result.UserHeart;
                                m_app.getMe().save(context);
                                m_app.getDbManager().addUnlockedUserImage(targetUser.UserId, photos.get(index).image);
                                unlockImage(position);
                            }

                            @Override
                            public void onFailure(int p_intErrCode, String p_strErrorMsg) {
                                // The error message is treated as the name of a string resource:
                                // if one exists, its localized text is shown, otherwise the raw
                                // message is.
                                int serverErrCode = context.getResources().getIdentifier(p_strErrorMsg, "string", context.getPackageName());
                                Toast.makeText(context, serverErrCode != 0 ? context.getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

            }else {
                Picasso.with(context).load(photos.get(index).image)
                        .error(R.drawable.image_not_found)
                        .into(imageView);
            }
        } else if (photos.get(index).imageStatus == 0)
            imageView.setImageResource(R.drawable.photo_approval);


        // The page must be added to the container before it is returned, as PagerAdapter expects
        // of instantiateItem.
        container.addView(imageLayout);
        views.put(position, imageLayout);

        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view from the container; its entry in views is kept.
        container.removeView((View) object);
    }

    /**
     * Called from the unlock callback with a pager position. It hides the overlay, loads the
     * unblurred image into the stored layout and then notifies the pager.
     */
    public void unlockImage(int position){

        View imageLayout = views.get(position);
        LinearLayout unlockDlgLayout = (LinearLayout)imageLayout.findViewById(R.id.unlock_layout);
        unlockDlgLayout.setVisibility(View.GONE);

        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.pro_img_face);
        Picasso.with(context).load(photos.get(rawIndex(position)).image).into(imageView);

        super.notifyDataSetChanged();
    }
}
