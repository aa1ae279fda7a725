/*
 * Pages through a user's photos full-screen. onCreate reads the target user, the photo counts and
 * the photo list from intent extras, and init() passes them to a PhotoHistoryAdapter shown in a
 * ViewPager. A page listener keeps a "current / total" counter in step with the pager and cancels
 * any visible toast. HorizontalAdapter is a thumbnail strip sized to the pager's page count;
 * tapping a thumbnail uses getPager() to scroll the pager to the same position.
 */
package com.melrazo.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.PhotoHistoryAdapter;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;
import java.util.Locale;

public class PhotoHistoryActivity extends FragmentActivity {
    private static final String TAG = "PhotoHistoryActivity";

    private ApplicationSetting m_app;
    private ViewPager mPager;
    private PhotoHistoryAdapter photoHistoryAdapter;
    private HorizontalAdapter horizontalAdapter;
    private List<Net.UserImage> mPhotos;
    private UserInfo targetUser;
    private Toast mToast;
    private TextView mPageCounter;
    private RecyclerView photoPreview;

    /**
     * Pager indexes start at zero while the counter starts at one, so this offset is added to each
     * index.
     */
    private int initialPosition = 1;
    private int currentPosition = initialPosition;
    private int photoCount;
    private int myImageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_history);

        m_app = (ApplicationSetting) getApplicationContext();
        targetUser = (UserInfo) getIntent().getSerializableExtra("UserInfo");
        photoCount = getIntent().getIntExtra("PhotoCount", 0);
        myImageCount = getIntent().getIntExtra("MyPhotoCount", 0);
        // Unchecked cast: the extra must have been put as a Serializable list of Net.UserImage,
        // and it is null when absent.
        mPhotos = (List<Net.UserImage>) getIntent().getSerializableExtra("UserImageList");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        init();

    }

    private void init() {
        mPageCounter = (TextView) findViewById(R.id.pageCounter);

        mPager = (ViewPager) findViewById(R.id.pager);
        photoHistoryAdapter = new PhotoHistoryAdapter(
                this,
                mPhotos,
                myImageCount,
                targetUser);

        // The counter starts at "1 / N", where N is the adapter's page count, before any scroll
        // callback fires.
        mPageCounter.setText(String.format(Locale.US, "%d / %d",
                initialPosition,
                photoHistoryAdapter.getCount()));
        mPager.setAdapter(photoHistoryAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A visible toast is dismissed on every scroll callback, including those in the
                // middle of a swipe.
                if (mToast != null) {
                    mToast.cancel();
                }
                // update the counter only once the page has settled
                if (positionOffsetPixels == 0) {
                    // Example: settling on index 2 of 5 pages gives currentPosition 3 and the text
                    // "3 / 5".
                    currentPosition = initialPosition + position;
                    mPageCounter.setText(String.format(Locale.US, "%d / %d", currentPosition,
                            photoHistoryAdapter.getCount()));
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public ViewPager getPager() {
        return mPager;
    }

    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {
        private List<Net.UserImage> horizontalList;
        private ImageLoader m_volleyImage;
        private static final float BLUR_RADIUS = 15;
        private Context context;

        private ApplicationSetting m_app;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            NetworkImageView imageView;

            public MyViewHolder(View view) {
                super(view);
                imageView =
                        (NetworkImageView)view.findViewById(R.id.pro_img_face);

            }
        }


        public HorizontalAdapter(Context context, List<Net.UserImage> horizontalList) {
            this.context = context;
            this.horizontalList = horizontalList;
            m_app = (ApplicationSetting)this.context.getApplicationContext();


            m_volleyImage = m_app.getImageLoader();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_photo_history_preview, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {

            // Entries whose image is the literal text "null" get no picture and no click handler.
            // For other entries, approved photos load by URL through the application's image
            // loader, and pending ones show the approval drawable.
            if (!horizontalList.get(position).image.equals("null")) {
                // imageStatus 0 means the photo is still awaiting approval
                if(horizontalList.get(position).imageStatus != 0) {
                    holder.imageView.setImageUrl(horizontalList.get(position).image,
                            m_volleyImage);
                }
                else {
                    holder.imageView.setDefaultImageResId(R.drawable.photo_approval);
                }
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewPager viewPager = getPager();
                        // getAdapterPosition reads the holder's position at click time, not the
                        // one captured at bind time, and true makes the pager scroll smoothly to
                        // that page.
                        viewPager.setCurrentItem(holder.getAdapterPosition(), true);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the pager's adapter, not horizontalList, so thumbnails line up
            // one-to-one with pages. horizontalList must hold at least that many entries, or the
            // get calls in onBindViewHolder throw IndexOutOfBoundsException.
            return photoHistoryAdapter.getCount();
        }
    }
}
