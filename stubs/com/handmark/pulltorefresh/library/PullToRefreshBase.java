// Stand-in for the PullToRefresh library (com.handmark.pulltorefresh, not served by any registry):
// a frame that wraps a scrollable view and calls its OnRefreshListener2 when the user drags past
// the top (pull down) or the bottom (pull up) of that view. No header/footer animation.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    /** Distance (dp) a drag must cover past the list's end to count as a pull. */
    private static final float PULL_DISTANCE_DP = 60f;

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private T m_refreshableView;
    private View m_emptyView;
    private OnRefreshListener2<T> m_listener;

    private float m_fDownY;
    private boolean m_bReadyForPullDown;
    private boolean m_bReadyForPullUp;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_refreshableView = createRefreshableView(context, attrs);
        addView(m_refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes the wrapped view; attrs are the ones of this layout element (e.g. android:numColumns). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return m_refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        m_listener = listener;
    }

    /** Nothing to hide: the stand-in shows no refresh indicator. */
    public final void onRefreshComplete() {
    }

    /** Shows p_view in place of the wrapped list while its adapter is empty. */
    public final void setEmptyView(View p_view) {
        if (m_emptyView != null) {
            removeView(m_emptyView);
        }
        m_emptyView = p_view;
        if (p_view != null) {
            if (p_view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) p_view.getParent()).removeView(p_view);
            }
            addView(p_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (m_refreshableView instanceof AdapterView) {
            ((AdapterView<?>) m_refreshableView).setEmptyView(p_view);
        }
    }

    /** Does what a pull down past the top does: calls onPullDownToRefresh. */
    public void pullDown() {
        if (m_listener != null) {
            m_listener.onPullDownToRefresh(this);
        }
    }

    /** Does what a pull up past the bottom does: calls onPullUpToRefresh. */
    public void pullUp() {
        if (m_listener != null) {
            m_listener.onPullUpToRefresh(this);
        }
    }

    /**
     * Watches every drag without taking it from the children: a drag that starts with the list at
     * its top and moves down far enough is a pull down; one that starts at its bottom and moves up
     * is a pull up.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_fDownY = ev.getY();
                m_bReadyForPullDown = !canScroll(-1);
                m_bReadyForPullUp = !canScroll(1);
                break;
            case MotionEvent.ACTION_UP:
                float w_fDistance = ev.getY() - m_fDownY;
                float w_fMin = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                // Either direction fires whenever its condition holds, even while an earlier
                // refresh is still running. The real library fires only the directions its Mode
                // enables (pull down alone by default) and ignores pulls until onRefreshComplete.
                if (m_bReadyForPullDown && w_fDistance >= w_fMin) {
                    pullDown();
                } else if (m_bReadyForPullUp && -w_fDistance >= w_fMin) {
                    pullUp();
                }
                m_bReadyForPullDown = false;
                m_bReadyForPullUp = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                m_bReadyForPullDown = false;
                m_bReadyForPullUp = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canScroll(int p_direction) {
        if (m_refreshableView.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (m_refreshableView instanceof AbsListView) {
            return ((AbsListView) m_refreshableView).canScrollList(p_direction);
        }
        return m_refreshableView.canScrollVertically(p_direction);
    }
}
