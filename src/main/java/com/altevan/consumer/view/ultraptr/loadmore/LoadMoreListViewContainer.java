/*
 * Turns the list's scroll position and footer taps into next-page requests to a LoadMoreHandler,
 * and reports each phase to a LoadMoreUIHandler so that a footer can show it. Four flags decide
 * what may happen. mHasMore and mError are set by the caller's loadMoreFinish or loadMoreError.
 * mLoading is raised by loadMore and cleared by either of those calls. mAutoLoadMore chooses
 * between loading at once and only prompting for a tap. The ListView child is found in
 * onFinishInflate, so setLoadMoreView and useDefaultFooter work only after inflation.
 */
package com.altevan.consumer.view.ultraptr.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A container around a ListView (its child in the layout) that asks its LoadMoreHandler for the
 * next page when the list is scrolled to its last item, once per page: again only after
 * loadMoreFinish, or after loadMoreError and a tap on the footer.
 */
public class LoadMoreListViewContainer extends LinearLayout implements LoadMoreContainer {

    private ListView mListView;
    private View mFooterView;
    private LoadMoreUIHandler mUIHandler;
    private LoadMoreHandler mHandler;
    private AbsListView.OnScrollListener mOnScrollListener;
    /**
     * When false, reaching the end only calls onWaitToLoadMore, and a footer tap starts the load.
     */
    private boolean mAutoLoadMore = true;
    private boolean mShowLoadingForFirstPage;
    // Nothing is loaded by scrolling until a first page has said that more may come.
    private boolean mHasMore;
    /**
     * Set from loadMore until loadMoreFinish or loadMoreError; while it is set, neither scrolling
     * nor taps start another load.
     */
    private boolean mLoading;
    /**
     * Set by loadMoreError: scrolling to the end then does nothing, and only a footer tap retries.
     */
    private boolean mError;

    public LoadMoreListViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ListView) {
                mListView = (ListView) getChildAt(i);
            }
        }
        // The container takes the list's only scroll listener, so it forwards each callback to the
        // one given through setOnScrollListener before doing its own check.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Header and footer views count in totalItemCount, so a list holding only those
                // has no rows to page after.
                boolean hasItems = totalItemCount > mListView.getHeaderViewsCount() + mListView.getFooterViewsCount();
                // The end is reached when the last visible position is the last item. With 10 rows
                // and the footer, total is 11, and first 5 with 6 visible gives 11 >= 11. This
                // fires on every scroll callback at the end; the flags in onReachEnd keep it to
                // one request.
                if (hasItems && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    onReachEnd();
                }
            }
        });
    }

    private void onReachEnd() {
        if (!mHasMore || mLoading || mError) {
            return;
        }
        if (mAutoLoadMore) {
            loadMore();
        } else if (mUIHandler != null) {
            mUIHandler.onWaitToLoadMore(this);
        }
    }

    private void loadMore() {
        // The flag is raised before the handler is called, so a handler that answers synchronously
        // with loadMoreFinish leaves it cleared and the footer showing its final state.
        mLoading = true;
        mError = false;
        if (mUIHandler != null) {
            mUIHandler.onLoading(this);
        }
        if (mHandler != null) {
            mHandler.onLoadMore(this);
        }
    }

    /** Adds the default footer, which shows the loading state and takes taps to load or retry. */
    public void useDefaultFooter() {
        LoadMoreDefaultFooterView footer = new LoadMoreDefaultFooterView(getContext());
        setLoadMoreView(footer);
        setLoadMoreUIHandler(footer);
    }

    @Override
    public void setLoadMoreView(View loadMoreView) {
        if (mFooterView != null) {
            mListView.removeFooterView(mFooterView);
        }
        mFooterView = loadMoreView;
        mListView.addFooterView(loadMoreView);
        loadMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After an error a tap retries even when mHasMore is false.
                if (!mLoading && (mHasMore || mError)) {
                    loadMore();
                }
            }
        });
    }

    @Override
    public void setLoadMoreUIHandler(LoadMoreUIHandler loadMoreUIHandler) {
        mUIHandler = loadMoreUIHandler;
    }

    @Override
    public void setLoadMoreHandler(LoadMoreHandler handler) {
        mHandler = handler;
    }

    @Override
    public void loadMoreFinish(boolean isEmpty, boolean hasMore) {
        mLoading = false;
        mError = false;
        // A false hasMore stops both scroll loading and taps until a later finish says that more
        // may come.
        mHasMore = hasMore;
        if (mUIHandler != null) {
            mUIHandler.onLoadFinish(this, isEmpty, hasMore);
        }
    }

    @Override
    public void loadMoreError(int errorCode, String errorMessage) {
        mLoading = false;
        mError = true;
        if (mUIHandler != null) {
            mUIHandler.onLoadError(this, errorCode, errorMessage);
        }
    }

    @Override
    public void setAutoLoadMore(boolean autoLoadMore) {
        mAutoLoadMore = autoLoadMore;
    }

    @Override
    public void setShowLoadingForFirstPage(boolean showLoading) {
        mShowLoadingForFirstPage = showLoading;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }
}
