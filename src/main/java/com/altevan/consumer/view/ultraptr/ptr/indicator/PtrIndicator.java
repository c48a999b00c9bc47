package com.altevan.consumer.view.ultraptr.ptr.indicator;

/**
 * The state of a pull that PtrFrameLayout keeps and hands to its UI handlers: how far header and
 * content are pulled down, the header's height (the offset a release must pass to refresh) and
 * whether a finger is down.
 */
public class PtrIndicator {

    private int mCurrentPos;
    private int mLastPos;
    private int mHeaderHeight;
    private boolean mUnderTouch;

    public void setCurrentPos(int pos) {
        mLastPos = mCurrentPos;
        mCurrentPos = pos;
    }

    public void setHeaderHeight(int height) {
        mHeaderHeight = height;
    }

    public void setUnderTouch(boolean underTouch) {
        mUnderTouch = underTouch;
    }

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public int getLastPosY() {
        return mLastPos;
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public boolean isUnderTouch() {
        return mUnderTouch;
    }

    /** The pulled offset as a share of the header's height (1 when the header is fully out). */
    public float getCurrentPercent() {
        return mHeaderHeight == 0 ? 0 : mCurrentPos / (float) mHeaderHeight;
    }

    public boolean isOverOffsetToRefresh() {
        return mHeaderHeight > 0 && mCurrentPos >= mHeaderHeight;
    }
}
