/*
 * Callback the container invokes, passing itself, when more items should load.
 */
package com.altevan.consumer.view.ultraptr.loadmore;

public interface LoadMoreHandler {

    void onLoadMore(LoadMoreContainer loadMoreContainer);

}
