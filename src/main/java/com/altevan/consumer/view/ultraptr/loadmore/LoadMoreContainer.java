/*
 * Defines what a paging list container offers: it takes a footer view, a UI handler and a load
 * handler, and lets callers report a finished or failed load and set auto-loading behaviour.
 */
package com.altevan.consumer.view.ultraptr.loadmore;

import android.view.View;
import android.widget.AbsListView;

public interface LoadMoreContainer {

    void setLoadMoreView(View loadMoreView);

    void setLoadMoreUIHandler(LoadMoreUIHandler loadMoreUIHandler);

    void setLoadMoreHandler(LoadMoreHandler handler);

    void loadMoreFinish(boolean isEmpty, boolean hasMore);

    void loadMoreError(int errorCode, String errorMessage);

    void setAutoLoadMore(boolean autoLoadMore);

    void setShowLoadingForFirstPage(boolean showLoading);

    void setOnScrollListener(AbsListView.OnScrollListener onScrollListener);

}
