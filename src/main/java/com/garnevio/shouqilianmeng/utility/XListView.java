/*
 * A ListView that turns a finished vertical drag into refresh or load-more callbacks.
 * dispatchTouchEvent records the y of ACTION_DOWN and, on ACTION_UP, compares the drag with
 * PULL_DISTANCE. A downward drag with the first row visible calls onRefresh; an upward drag with
 * the last row visible calls onLoadMore. The refreshing and loading flags block repeat calls until
 * the owner calls stopRefresh or stopLoadMore. The footer row is present only while load-more is
 * enabled, and tapping it also starts loading.
 */
package com.garnevio.shouqilianmeng.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView：头部显示刷新时间，可加载时底部显示"查看更多"
 *
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Compared with raw pixel y values, not dp, so the drag needed varies with screen density.
     */
    private static final int PULL_DISTANCE = 50; // 触发刷新或加载所需的拖动距离

    private IXListViewListener listener;
    private TextView header;
    private TextView footer;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = newRow(context, "下拉刷新");
        // As a header it takes adapter position 0, so data rows start at position 1.
        addHeaderView(header, null, false);
        footer = newRow(context, "查看更多");
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    private static TextView newRow(Context context, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, 20, 0, 20);
        return row;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // Removing first keeps repeated calls with true from adding the footer twice. Removing a
        // footer that is not attached just returns false.
        removeFooterView(footer);
        if (enable) {
            addFooterView(footer, null, false);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void stopLoadMore() {
        loading = false;
    }

    /**
     * Replaces the header text until the next call; time "12-01 08:00" shows as 最近更新: 12-01 08:00.
     */
    public void setRefreshTime(String time, long millis) {
        header.setText("最近更新: " + time);
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loading && listener != null) {
            loading = true;
            listener.onLoadMore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A positive value means the finger moved down. Down at y=10 and up at y=300 gives
            // 290, which is over 50, so a refresh is asked for if position 0 (the header) is
            // visible.
            float distance = ev.getY() - downY;
            if (distance > PULL_DISTANCE && getFirstVisiblePosition() == 0
                    && !refreshing && listener != null) {
                refreshing = true;
                listener.onRefresh();
            } else if (distance < -PULL_DISTANCE
                    && getLastVisiblePosition() == getCount() - 1) {
                startLoadMore();
            }
        }
        // The event is always passed on, so scrolling and item clicks still work in the same
        // gesture.
        return super.dispatchTouchEvent(ev);
    }
}
