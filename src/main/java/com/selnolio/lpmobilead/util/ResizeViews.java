/*
 * Scales view sizes laid out for a fixed design width to the current screen, using static state
 * shared by all callers. convertValue multiplies by physical width over virtual width, and looks
 * up the physical width from the Activity given to setCtx on first use. resizeViews walks a view
 * tree, rescaling padding, margins, explicit widths and heights, and text sizes, and recurses into
 * nested layout containers. Values are changed in place, so resizing the same tree twice scales it
 * twice.
 */
package com.selnolio.lpmobilead.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ResizeViews {
	
	private static Context ctx;
	/**
	 * Layout values passed to convertValue are taken as measured against this width.
	 */
	private static float virtualWidth = 1080;
	/**
	 * Zero means not yet known; convertValue then fills it from the screen once and reuses it
	 * afterwards.
	 */
	private static float physicalWidth = 0;
	private static View mView;
	
	public static void setCtx(Context ctx) {
		ResizeViews.ctx = ctx;
	}
	
	/**
	 * Returns the shorter screen side, so the result is the same in portrait and landscape; ctx
	 * must be an Activity set through setCtx beforehand, or this call fails.
	 */
	public static int getDeviceSize(boolean b) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		return width >= height ? height : width;
	}
	
	public static void setVirtualWidth(float width) {
		virtualWidth = width;
	}
	
	public static void setPhysicalWidth(float width) {
		physicalWidth = width;
	}
	
	/**
	 * The result truncates toward zero: with physical 720 and virtual 1080, 30 becomes 20 and 31
	 * also becomes 20 (20.67 cut).
	 */
	public static int convertValue(int value) {
		
		if(physicalWidth == 0) setPhysicalWidth(getDeviceSize(true));
		return (int)(value * physicalWidth / virtualWidth);
	}
	
	/**
	 * Scales all four margins and any explicit width or height of the params in place, then
	 * returns the same object.
	 */
	private static LinearLayout.LayoutParams getParams(LinearLayout.LayoutParams params) {
		params.leftMargin = convertValue(params.leftMargin);
		params.topMargin = convertValue(params.topMargin);
		params.bottomMargin = convertValue(params.bottomMargin);
		params.rightMargin = convertValue(params.rightMargin);
		// Gravity -1 means none was set; it is replaced with top-left.
		if(params.gravity == -1) params.gravity = Gravity.LEFT | Gravity.TOP;
		// WRAP_CONTENT and MATCH_PARENT are negative markers that must stay unscaled: WRAP_CONTENT
		// (-2) times 720/1080 would truncate to -1, which is MATCH_PARENT. FILL_PARENT has the
		// same value as MATCH_PARENT.
		if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT &&
			    params.width != ViewGroup.LayoutParams.MATCH_PARENT &&
			    params.width != ViewGroup.LayoutParams.FILL_PARENT) params.width = convertValue(params.width);
		if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT && 
				params.height != ViewGroup.LayoutParams.MATCH_PARENT &&
				params.height != ViewGroup.LayoutParams.FILL_PARENT) params.height = convertValue(params.height);
		return params;
	}
	
	private static FrameLayout.LayoutParams getParams(FrameLayout.LayoutParams params) {
		params.leftMargin = convertValue(params.leftMargin);
		params.topMargin = convertValue(params.topMargin);
		params.bottomMargin = convertValue(params.bottomMargin);
		params.rightMargin = convertValue(params.rightMargin);
		if(params.gravity == -1) params.gravity = Gravity.LEFT | Gravity.TOP;
		if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT &&
			    params.width != ViewGroup.LayoutParams.MATCH_PARENT &&
			    params.width != ViewGroup.LayoutParams.FILL_PARENT) params.width = convertValue(params.width);
		if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT && 
				params.height != ViewGroup.LayoutParams.MATCH_PARENT &&
				params.height != ViewGroup.LayoutParams.FILL_PARENT) params.height = convertValue(params.height);
		return params;
	}
	
	/**
	 * Same scaling for RelativeLayout params, which have no gravity field to default.
	 */
	private static RelativeLayout.LayoutParams getParams(RelativeLayout.LayoutParams params) {
		params.leftMargin = convertValue(params.leftMargin);
		params.topMargin = convertValue(params.topMargin);
		params.bottomMargin = convertValue(params.bottomMargin);
		params.rightMargin = convertValue(params.rightMargin);
		if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT &&
			    params.width != ViewGroup.LayoutParams.MATCH_PARENT &&
			    params.width != ViewGroup.LayoutParams.FILL_PARENT) params.width = convertValue(params.width);
		if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT && 
				params.height != ViewGroup.LayoutParams.MATCH_PARENT &&
				params.height != ViewGroup.LayoutParams.FILL_PARENT) params.height = convertValue(params.height);
		return params;
	}
	
	public static View getRootView() {
		return mView;
	}
	
	/**
	 * rootView must be a ViewGroup. Its own padding is scaled, then each direct child has its
	 * layout params and, for text views, its text size rescaled; nested containers are handled
	 * recursively. Returns the same root it was given.
	 */
	public static View resizeViews(View rootView) {
		
		setPadding(rootView);
		ViewGroup vg = (ViewGroup) rootView;
		int size = vg.getChildCount();
		for(int i=0; i<size; i++) {
			View view = vg.getChildAt(i);
			if(view instanceof TextView) {
				setPadding(view);
				ViewGroup.LayoutParams params = view.getLayoutParams();
				TextView tView = (TextView) view;
				if (params.getClass() == LinearLayout.LayoutParams.class) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tView.getLayoutParams();
				    tView.setLayoutParams(getParams(layoutParams));
				} else if (params.getClass() == RelativeLayout.LayoutParams.class) {
				    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tView.getLayoutParams();
				    tView.setLayoutParams(getParams(layoutParams));
				} else {
				    // Params not exactly of the linear or relative class are cast to FrameLayout
				    // params, so a child whose params are of any other type throws
				    // ClassCastException.
				    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tView.getLayoutParams();
				    tView.setLayoutParams(getParams(layoutParams));
				}
				// getTextSize is in pixels, so the scaled size is set back in pixels: 45 px
				// becomes 30 px on a 720-wide screen.
				tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertValue((int) tView.getTextSize()));
			} else if(view instanceof EditText){
				setPadding(view);
				ViewGroup.LayoutParams params = view.getLayoutParams();
				EditText eText = (EditText) view;
				if (params.getClass() == LinearLayout.LayoutParams.class) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) eText.getLayoutParams();
					eText.setLayoutParams(getParams(layoutParams));
				} else if (params.getClass() == RelativeLayout.LayoutParams.class) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) eText.getLayoutParams();
					eText.setLayoutParams(getParams(layoutParams));
				} else {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) eText.getLayoutParams();
					eText.setLayoutParams(getParams(layoutParams));
				}
				eText.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertValue((int) eText.getTextSize()));
			} else {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				if (params.getClass() == LinearLayout.LayoutParams.class) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
					view.setLayoutParams(getParams(layoutParams));
				} else if (params.getClass() == RelativeLayout.LayoutParams.class) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					view.setLayoutParams(getParams(layoutParams));
				} else {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
					view.setLayoutParams(getParams(layoutParams));
				}
				// Containers recurse, and the recursive call scales their padding; other views are
				// padded here, so each view's padding is scaled once.
				if(view instanceof ScrollView||
						view instanceof LinearLayout||
						view instanceof FrameLayout||
						view instanceof RelativeLayout){
					resizeViews(view);
				} else {
					setPadding(view);
				}
			}
		}
		return vg;
	}
	
	public static void setPadding(View v) {
		v.setPadding(convertValue(v.getPaddingLeft()),
				convertValue(v.getPaddingTop()),
				convertValue(v.getPaddingRight()),
				convertValue(v.getPaddingBottom()));
	}
	
}
