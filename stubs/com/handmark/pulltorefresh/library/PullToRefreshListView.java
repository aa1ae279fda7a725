// Stand-in for the PullToRefresh library (not served by any registry): PullToRefreshBase wrapping
// a ListView. The ListView gets this element's XML attributes and the id android:id/list.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // A plain ListView here; the real one also carries its loading views as list header and
        // footer.
        ListView w_listView = new ListView(context, attrs);
        w_listView.setId(android.R.id.list);
        return w_listView;
    }
}
