/*
 * Supplies a three-page ViewPager whose pages each hold three category buttons, numbered 1 to 3, 4
 * to 6 and 7 to 9, with arrow images on the later pages. instantiateItem inflates a page's layout,
 * stores its buttons in fields and wires click handlers. A category click records its number in
 * m_Selsct, repaints every inflated page through func_Page so only that button looks selected,
 * then passes the number to the OnPagerClickListener. Arrow clicks repaint the same way but pass a
 * negative code instead. The isPager flags tell func_Page which pages' button fields have been
 * filled, so repainting never touches a page that has not yet been inflated.
 */
package com.melrazo.chat.ui.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;

public class PagerSelectAdapter extends PagerAdapter {
	private TextView m_btnCate1;
	private TextView m_btnCate2;
	private TextView m_btnCate3;

	private ImageView m_btnNext1;
	private ImageView m_btnPrev2;
	private ImageView m_btnNext2;
	private ImageView m_btnPrev3;

	private TextView m_btnCate4;
	private TextView m_btnCate5;
	private TextView m_btnCate6;
	private TextView m_btnCate7;
	private TextView m_btnCate8;
	private TextView m_btnCate9;

	private Context m_Context;
	private ApplicationSetting m_app = null;
	/**
	 * Number of the selected category, shared by all three pages; each func_PageN highlights a
	 * button only when this falls in its own range, so values outside 1 to 9 leave every button
	 * plain.
	 */
	private int m_Selsct;

	private OnPagerClickListener m_OnPagerClickListener;
	/**
	 * Set once the matching page has been inflated and its button fields assigned; func_Page
	 * checks these flags to avoid using button fields that are still null.
	 */
	private boolean isPager1 = false;
	private boolean isPager2 = false;
	private boolean isPager3 = false;

	private LayoutInflater m_Inflater;

	/**
	 * p_Select is the category shown as selected when pages are first inflated. p_listener is
	 * called on every button click without a null check, so it must not be null.
	 */
	public PagerSelectAdapter(Context context, int p_Select,OnPagerClickListener p_listener) {
		this.m_Context = context;
		m_app = (ApplicationSetting) m_Context.getApplicationContext();
		this.m_Selsct = p_Select;

		m_OnPagerClickListener = p_listener;
		m_Inflater = LayoutInflater.from(m_Context);
	}

	/**
	 * Receives either the tapped category number, 1 to 9, or a negative arrow code: -1 and -3 from
	 * page 2's previous and next arrows, and -2 from page 3's previous arrow.
	 */
	public static interface OnPagerClickListener {
		public void onPagerClick(int p_Page);
	}

	@Override
	public int getCount() {
		// Positions are therefore 0, 1 and 2; instantiateItem treats any position other than 0 or
		// 1 as the third page.
		return 3;
	}

	/**
	 * Instantiate the {@link View} which should be displayed at
	 * {@code position}. Here we inflate the category page layout for the
	 * position and hook up its buttons.
	 */
	@Override
	public Object instantiateItem(View pager, int position) {
		View w_view;

		if (position == 0) {
			w_view = m_Inflater.inflate(R.layout.community_viewpager_1, null);

			m_btnCate1 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_1);
			m_btnCate2 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_2);
			m_btnCate3 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_3);
			m_btnNext1 = (ImageView) w_view.findViewById(R.id.junggo_btn_next1);

			// Paints page 1's buttons from the current m_Selsct, so a page inflated later still
			// shows a selection made on another page.
			func_Page1();
			m_btnCate2.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate2.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));

			m_btnCate1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Every category handler keeps this order: record the number, repaint, then
					// notify, so the buttons already show the new choice when the listener runs.
					m_Selsct = 1;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});

			m_btnCate2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					m_Selsct = 2;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});

			m_btnCate3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					m_Selsct = 3;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});

			// Only from here on are m_btnCate1 to 3 non-null, so func_Page may now repaint this
			// page.
			isPager1 = true;

		} else if (position == 1) {
			w_view = m_Inflater.inflate(R.layout.community_viewpager_2, null);

			m_btnPrev2 = (ImageView) w_view.findViewById(R.id.junggo_btn_prev2);
			m_btnCate4 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_4);
			m_btnCate5 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_5);
			m_btnCate6 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_6);
			m_btnNext2 = (ImageView) w_view.findViewById(R.id.junggo_btn_next2);

			func_Page2();

			m_btnPrev2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The arrows leave m_Selsct unchanged; repainting just reapplies the current
					// selection before the listener is told which arrow was pressed.
					func_Page();
					m_OnPagerClickListener.onPagerClick(-1);
				}
			});
			m_btnNext2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					func_Page();
					m_OnPagerClickListener.onPagerClick(-3);
				}
			});

			m_btnCate4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					m_Selsct = 4;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});

			m_btnCate5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					m_Selsct = 5;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});
			m_btnCate6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					m_Selsct = 6;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});

			isPager2 = true;

		} else {
			// Reached for position 2 and for any position other than 0 or 1.
			w_view = m_Inflater.inflate(R.layout.community_viewpager_3, null);
			m_btnPrev3 = (ImageView) w_view.findViewById(R.id.junggo_btn_prev3);
			m_btnCate7 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_7);
			m_btnCate8 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_8);
			m_btnCate9 = (TextView) w_view.findViewById(R.id.junggo_btn_cate_9);

			func_Page3();

			m_btnPrev3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					func_Page();
					m_OnPagerClickListener.onPagerClick(-2);
				}
			});

			m_btnCate7.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					m_Selsct = 7;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});

			m_btnCate8.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					m_Selsct = 8;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});

			m_btnCate9.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					m_Selsct = 9;
					func_Page();
					m_OnPagerClickListener.onPagerClick(m_Selsct);
				}
			});

			isPager3 = true;

		}

		((ViewPager) pager).addView(w_view, 0);
		// The view is added to the pager at child index 0, and the view itself serves as the page
		// key, which is why isViewFromObject compares references.
		return w_view;

	}

	/**
	 * Destroy the item from the {@link ViewPager}. In our case this is simply
	 * removing the {@link View}.
	 */
	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
	}

	/**
	 * True only when the key object is the exact view returned by instantiateItem.
	 */
	@Override
	public boolean isViewFromObject(View viewPgaer, Object view) {
		return viewPgaer == view;
	}

	/**
	 * Nothing is batched: views are added and removed directly in instantiateItem and destroyItem.
	 */
	@Override
	public void finishUpdate(View arg0) {
	}

	/**
	 * Ignores any saved state; after recreation the selection comes only from the constructor's
	 * p_Select.
	 */
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	/**
	 * No state is saved, which matches the empty restoreState.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}
	
    /**
     * Repaints each inflated page so that a choice made on one page clears a highlight on another;
     * for example, choosing 5 after 2 resets button 2 on page 1 to plain while page 2 highlights
     * button 5.
     */
    private void func_Page() {
        if (isPager1) {
            func_Page1();
        }
        if (isPager2) {
            func_Page2();
        }
        if (isPager3) {
            func_Page3();
        }
    }

	/**
	 * Resets all three buttons to the plain drawable and text colour first, then highlights the
	 * one matching m_Selsct; for any value other than 1, 2 or 3 the switch matches nothing and the
	 * page stays plain.
	 */
	private void func_Page1() {
		m_btnCate1.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate2.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate3.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate1.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));
		m_btnCate2.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));
		m_btnCate3.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));

		switch (m_Selsct) {
		case 1:
			m_btnCate1.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate1.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		case 2:
			m_btnCate2.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate2.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		case 3:
			m_btnCate3.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate3.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		}

	}

	/**
	 * Same reset-then-highlight pattern for buttons 4 to 6; needs m_btnCate4 to 6 assigned, which
	 * holds once isPager2 is set.
	 */
	private void func_Page2() {
		m_btnCate4.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate5.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate6.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate4.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));
		m_btnCate5.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));
		m_btnCate6.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));

		switch (m_Selsct) {
		case 4:
			m_btnCate4.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate4.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		case 5:
			m_btnCate5.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate5.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		case 6:
			m_btnCate6.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate6.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		}

	}

	/**
	 * Same reset-then-highlight pattern for buttons 7 to 9; it is called only after the third
	 * page's views have been found.
	 */
	private void func_Page3() {
		m_btnCate7.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate8.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate9.setBackgroundResource(R.drawable.junggo_btn_cate_draw);
		m_btnCate7.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));
		m_btnCate8.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));
		m_btnCate9.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn));

		switch (m_Selsct) {
		case 7:
			m_btnCate7.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate7.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		case 8:
			m_btnCate8.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate8.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		case 9:
			m_btnCate9.setBackgroundResource(R.drawable.junggo_btn_category_on);
			m_btnCate9.setTextColor(m_Context.getResources().getColor(R.color.junggo_text_catebtn_on));
			break;
		}

	}

}
