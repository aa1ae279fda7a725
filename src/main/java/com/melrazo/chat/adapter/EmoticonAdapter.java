/*
 * Pages a list of emoticon image URLs eight at a time in a ViewPager, loading each image through
 * the application's shared Volley ImageLoader. The constructor fixes the page count from the list
 * size once, so later changes to the list do not alter getCount. instantiateItem fills one page's
 * eight image slots and passes a tap on any filled slot to the OnEmoticonClickListener as that
 * emoticon's URL.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class EmoticonAdapter extends PagerAdapter {

	private ApplicationSetting m_app = null;

	private Context m_Context;
	private LayoutInflater m_Inflater;
	private ArrayList<String> m_arrEmoticonList;
	private int m_MaxCount = 1;
	private OnEmoticonClickListener m_OnEmoticonClickListener;
	private ImageLoader m_volleyImageLoader = null;

	/**
	 * The page count is the list size divided by eight, rounded up: 17 URLs give 2 + 1 = 3 pages,
	 * 16 give exactly 2, and an empty list gives 0 pages.
	 */
	public EmoticonAdapter(Context p_context, ArrayList<String> p_arrEmoticonList,
			OnEmoticonClickListener p_OnEmoticonClickListener) {
		m_Context = p_context;
		m_app = (ApplicationSetting) m_Context.getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		m_Inflater = LayoutInflater.from(m_Context);
		m_arrEmoticonList = p_arrEmoticonList;

		// 8 emoticons per page
		m_MaxCount = m_arrEmoticonList.size() / 8 + (m_arrEmoticonList.size() % 8 > 0 ? 1 : 0);
		m_OnEmoticonClickListener = p_OnEmoticonClickListener;

	}

	@Override
	public int getCount() {
		return m_MaxCount;
	}

	@Override
	public Object instantiateItem(View pager, int position) {
		View w_view = m_Inflater.inflate(R.layout.item_emoticon, null);
		NetworkImageView[] w_EmoticonImage = new NetworkImageView[8];
		// The loop covers absolute indices position*8 to position*8+7, and i % 8 picks the slot.
		// On page 2 of a 17-URL list, i runs from 16 to 23, so only slot 0 shows an image and
		// slots 1 to 7 are hidden.
		for (int i = position * 8; (position + 1) * 8 > i; i++) {
			String w_IdName = "emoticon_img_" + i % 8;
			// Slots are found by name, so the item_emoticon layout must declare the ids
			// emoticon_img_0 through emoticon_img_7.
			int w_IdCode = m_Context.getResources().getIdentifier(w_IdName, "id", m_Context.getPackageName());
			w_EmoticonImage[i % 8] = (NetworkImageView) w_view.findViewById(w_IdCode);
			if (i < m_arrEmoticonList.size()) {
				// Captured as final so that each slot's click handler reports its own URL.
				final String w_EmoticonURL = m_arrEmoticonList.get(i);
				w_EmoticonImage[i % 8].setVisibility(View.VISIBLE);
				w_EmoticonImage[i % 8].setImageUrl(w_EmoticonURL, m_volleyImageLoader);
				w_EmoticonImage[i % 8].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (null != m_OnEmoticonClickListener) {
							m_OnEmoticonClickListener.onEmoticonClickView(w_EmoticonURL);
						}

					}
				});
			} else {
				// INVISIBLE rather than GONE keeps each empty slot's space, so the filled slots on
				// a partly filled last page keep their place in the layout.
				w_EmoticonImage[i % 8].setVisibility(View.INVISIBLE);
			}
		}
		((ViewPager) pager).addView(w_view, 0);
		return w_view;

	}

	@Override
	public void destroyItem(View pager, int position, Object view) {

		((ViewPager) pager).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View pager, Object obj) {
		// The first argument is the page view despite its name, so this matches because
		// instantiateItem returns the view itself as the key.
		return pager == obj;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved. Pages are built again from the list.
		return null;
	}

	public interface OnEmoticonClickListener {
		void onEmoticonClickView(String emoticonUrl);

	}

}
