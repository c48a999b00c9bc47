package com.altevan.consumer.view.ultraptr.loadmore;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The list footer that LoadMoreListViewContainer.useDefaultFooter() adds: a line of text saying
 * whether the next page is loading, can be loaded, failed, or whether there is nothing more.
 */
public class LoadMoreDefaultFooterView extends TextView implements LoadMoreUIHandler {

    public LoadMoreDefaultFooterView(Context context) {
        super(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);
        setGravity(Gravity.CENTER);
        setTextSize(14);
        setTextColor(0xFF999999);
    }

    @Override
    public void onLoading(LoadMoreContainer container) {
        setText("加载中...");
    }

    @Override
    public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
        setText(hasMore ? "点击加载更多" : "没有更多了");
    }

    @Override
    public void onWaitToLoadMore(LoadMoreContainer container) {
        setText("点击加载更多");
    }

    @Override
    public void onLoadError(LoadMoreContainer container, int errorCode, String errorMessage) {
        setText("加载失败，点击重新加载");
    }
}
