// Stand-in for the PullToRefresh library (not served by any registry): PullToRefreshBase wrapping
// a GridView. The GridView gets this element's XML attributes (android:numColumns etc.) but not
// its id, which stays on the wrapper.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView w_gridView = new GridView(context, attrs);
        // The real library gives the grid its own gridview id instead of none.
        w_gridView.setId(View.NO_ID);
        return w_gridView;
    }
}
