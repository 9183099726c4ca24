/*
 * List view with a text header added at construction, before any setAdapter call.
 * setPullRefreshEnable shows the header or removes it from layout with GONE.
 */
package com.nd.dianjin.ui.widget.xlist;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {
    private TextView header;

    public XListView(Context context) {
        super(context);
        header = new TextView(context);
        header.setText("下拉刷新");
        addHeaderView(header);
    }

    public void setPullRefreshEnable(boolean enable) {
        header.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}
