/*
 * Moves a header and content view together by a vertical offset kept in PtrIndicator, driven
 * either by a finger drag caught in dispatchTouchEvent or by the mMover animation. The offset
 * drives a status cycle. INIT becomes PREPARE on the first movement, LOADING when startRefresh
 * runs (a release past the header height, or autoRefresh), and COMPLETE when mCloser runs after
 * refreshComplete. When movePos brings the offset back to 0, the status returns to INIT. Each
 * change is reported to the PtrUIHandlers. The PtrHandler decides when a pull may start and is
 * told when a refresh begins.
 */
package com.altevan.consumer.view.ultraptr.ptr;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.altevan.consumer.view.ultraptr.ptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh container: holds a header view (setHeaderView) above its one content child from
 * the layout. A downward pull on the content, when the PtrHandler allows it, moves both down; a
 * release past the header's height starts a refresh, a shorter one springs back. Movement is
 * stepped with postDelayed, so it follows the main looper's clock.
 */
public class PtrFrameLayout extends ViewGroup {

    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /**
     * A drag moves the views 1/1.7 of the finger's travel: 30 px of finger gives Math.round(17.6)
     * = 18 px.
     */
    private static final float RESISTANCE = 1.7f;
    private static final int DURATION_TO_BACK = 200;
    /**
     * Delay in ms between the steps that mMover posts.
     */
    private static final int FRAME_MS = 16;

    private View mHeader;
    private View mContent;
    private PtrHandler mPtrHandler;
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    private final PtrIndicator mIndicator = new PtrIndicator();
    private byte mStatus = PTR_STATUS_INIT;

    /**
     * Least time, in ms, that a refresh stays open; at 0, refreshComplete closes at once.
     */
    private int mLoadingMinTime;
    private int mDurationToClose = 1000;
    private long mLoadingStart;
    /**
     * Set by refreshComplete until mCloser runs, so a second call does not schedule a second
     * close.
     */
    private boolean mCompletePending;
    /**
     * Set by autoRefresh when the header has no height yet; onLayout then opens the header.
     */
    private boolean mAutoPending;

    private final int mTouchSlop;
    private float mDownY;
    private float mLastY;
    /**
     * True while the gesture drives the offset rather than the content.
     */
    private boolean mPulling;

    private int mAnimFrom;
    private int mAnimTo;
    private long mAnimStart;
    private int mAnimDuration;

    /** Moves the offset from mAnimFrom to mAnimTo, one frame per run. */
    private final Runnable mMover = new Runnable() {
        @Override
        public void run() {
            long t = SystemClock.uptimeMillis() - mAnimStart;
            if (t >= mAnimDuration) {
                movePos(mAnimTo);
                return;
            }
            // Linear step by elapsed time: from 150 to 0 over 200 ms, at t = 50 the offset is 150
            // + (-7500 / 200) = 150 - 37 = 113. The last run lands exactly on mAnimTo and posts
            // nothing more.
            movePos(mAnimFrom + (int) ((mAnimTo - mAnimFrom) * t / mAnimDuration));
            postDelayed(this, FRAME_MS);
        }
    };

    /** Ends a refresh: tells the UI handlers and closes the header. */
    private final Runnable mCloser = new Runnable() {
        @Override
        public void run() {
            mCompletePending = false;
            mAutoPending = false;
            mStatus = PTR_STATUS_COMPLETE;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIRefreshComplete(PtrFrameLayout.this);
            }
            // With a finger down the header stays where it is; onRelease later closes it with
            // mDurationToClose, because the status is then COMPLETE.
            if (!mIndicator.isUnderTouch()) {
                animateTo(0, mDurationToClose);
            }
        }
    };

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = getChildAt(0);
    }

    public void setHeaderView(View header) {
        if (mHeader != null) {
            removeView(mHeader);
        }
        mHeader = header;
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        mUIHandlers.add(handler);
    }

    public void setLoadingMinTime(int time) {
        mLoadingMinTime = time;
    }

    public void setDurationToCloseHeader(int duration) {
        mDurationToClose = duration;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // The current offset is added, so a relayout during a pull or refresh keeps the views
        // where movePos left them; at 0 the header sits wholly above the top edge.
        int top = getPaddingTop() + mIndicator.getCurrentPosY();
        if (mHeader != null) {
            int height = mHeader.getMeasuredHeight();
            // The header height, taken at each layout, is both the refresh threshold and the
            // position the header opens to.
            mIndicator.setHeaderHeight(height);
            mHeader.layout(left, top - height, left + mHeader.getMeasuredWidth(), top);
        }
        if (mContent != null) {
            mContent.layout(left, top, left + mContent.getMeasuredWidth(), top + mContent.getMeasuredHeight());
        }
        // An autoRefresh before the first layout shows the header once its height is known.
        if (mAutoPending && mIndicator.getHeaderHeight() > 0) {
            mAutoPending = false;
            if (mStatus == PTR_STATUS_LOADING && !mIndicator.isUnderTouch()) {
                animateTo(mIndicator.getHeaderHeight(), DURATION_TO_BACK);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Without all three, touches pass straight to the children.
        if (mHeader == null || mContent == null || mPtrHandler == null) {
            return super.dispatchTouchEvent(e);
        }
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mLastY = y;
                mPulling = false;
                mIndicator.setUnderTouch(true);
                // A new touch stops any running animation, so the finger takes over from the
                // current offset.
                removeCallbacks(mMover);
                super.dispatchTouchEvent(e);
                // Returning true keeps the rest of the gesture coming here even if no child takes
                // the down.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = y - mLastY;
                mLastY = y;
                if (!mPulling) {
                    // With the header already out, a move past the slop in either direction starts
                    // a pull, so the header can be pushed back up. From 0, only a downward move
                    // past the slop that the PtrHandler allows does.
                    boolean start = mIndicator.getCurrentPosY() > 0
                            ? Math.abs(y - mDownY) > mTouchSlop
                            : y - mDownY > mTouchSlop && mPtrHandler.checkCanDoRefresh(this, mContent, mHeader);
                    if (!start) {
                        return super.dispatchTouchEvent(e);
                    }
                    mPulling = true;
                    sendCancel(e);
                }
                // Clamped at 0 so that the content is never pushed above its place.
                movePos(Math.max(0, mIndicator.getCurrentPosY() + Math.round(dy / RESISTANCE)));
                if (mIndicator.getCurrentPosY() == 0) {
                    // Back at 0 the pull ends, so the next moves are tested again from scratch.
                    mPulling = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIndicator.setUnderTouch(false);
                // During a pull the content gets a cancel in place of the up, so the drag is not
                // taken as a tap.
                if (mPulling) {
                    sendCancel(e);
                } else {
                    super.dispatchTouchEvent(e);
                }
                onRelease();
                return true;
        }
        return super.dispatchTouchEvent(e);
    }

    /** Once the pull takes over, the content gets a cancel instead of the rest of the gesture. */
    private void sendCancel(MotionEvent e) {
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void onRelease() {
        // A release short of the header height in PREPARE falls through to the spring back below.
        if (mStatus == PTR_STATUS_PREPARE && mIndicator.isOverOffsetToRefresh()) {
            startRefresh();
        }
        if (mStatus == PTR_STATUS_LOADING) {
            // A running refresh keeps the header open at its full height.
            animateTo(mIndicator.getHeaderHeight(), DURATION_TO_BACK);
        } else {
            animateTo(0, mStatus == PTR_STATUS_COMPLETE ? mDurationToClose : DURATION_TO_BACK);
        }
    }

    /** Starts a refresh without a touch; a refresh still running (not yet completed) is left alone. */
    public void autoRefresh() {
        // && binds before ||: this returns when a refresh is loading and not yet completed, or
        // when a finger is down.
        if (mStatus == PTR_STATUS_LOADING && !mCompletePending || mIndicator.isUnderTouch()) {
            return;
        }
        // A completion still waiting out the min time is dropped here, so its handlers are told
        // now instead.
        removeCallbacks(mCloser);
        removeCallbacks(mMover);
        if (mCompletePending) {
            mCompletePending = false;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIRefreshComplete(this);
            }
        }
        // Back to INIT, so that startRefresh sends onUIRefreshPrepare again and handlers see a
        // full cycle.
        if (mStatus == PTR_STATUS_LOADING || mStatus == PTR_STATUS_COMPLETE) {
            mStatus = PTR_STATUS_INIT;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIReset(this);
            }
        }
        startRefresh();
        if (mIndicator.getHeaderHeight() > 0) {
            animateTo(mIndicator.getHeaderHeight(), DURATION_TO_BACK);
        } else {
            mAutoPending = true;
        }
    }

    /** Closes the refresh, but not before the loading min time has passed since it began. */
    public void refreshComplete() {
        if (mStatus != PTR_STATUS_LOADING || mCompletePending) {
            return;
        }
        mCompletePending = true;
        // Time still owed: with a min of 800 and a refresh begun 300 ms ago, left is 500 and
        // mCloser runs then. At or past the min time it runs at once.
        long left = mLoadingMinTime - (SystemClock.uptimeMillis() - mLoadingStart);
        if (left > 0) {
            postDelayed(mCloser, left);
        } else {
            mCloser.run();
        }
    }

    private void startRefresh() {
        // From INIT the prepare call goes out first, so handlers see prepare before begin, also
        // when autoRefresh starts with the header closed.
        if (mStatus == PTR_STATUS_INIT) {
            mStatus = PTR_STATUS_PREPARE;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIRefreshPrepare(this);
            }
        }
        mStatus = PTR_STATUS_LOADING;
        mLoadingStart = SystemClock.uptimeMillis();
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIRefreshBegin(this);
        }
        mPtrHandler.onRefreshBegin(this);
    }

    private void animateTo(int to, int duration) {
        removeCallbacks(mMover);
        mAnimFrom = mIndicator.getCurrentPosY();
        mAnimTo = to;
        mAnimStart = SystemClock.uptimeMillis();
        // At least 1, so the division in mMover never divides by zero; a zero duration ends on the
        // next posted frame.
        mAnimDuration = Math.max(1, duration);
        mMover.run();
    }

    /** Sets the offset of header and content; back at 0 after a pull or a refresh, all is reset. */
    private void movePos(int to) {
        int delta = to - mIndicator.getCurrentPosY();
        // An unchanged offset moves nothing and notifies no one, but the reset check below still
        // runs.
        if (delta != 0) {
            if (mStatus == PTR_STATUS_INIT) {
                mStatus = PTR_STATUS_PREPARE;
                for (PtrUIHandler handler : mUIHandlers) {
                    handler.onUIRefreshPrepare(this);
                }
            }
            mIndicator.setCurrentPos(to);
            // Both views are shifted in place rather than laid out again; onLayout adds the same
            // offset, so the two agree.
            mHeader.offsetTopAndBottom(delta);
            mContent.offsetTopAndBottom(delta);
            invalidate();
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIPositionChange(this, mIndicator.isUnderTouch(), mStatus, mIndicator);
            }
        }
        // A refresh in LOADING that is pushed back to 0 stays loading; only PREPARE or COMPLETE
        // resets.
        if (to == 0 && (mStatus == PTR_STATUS_PREPARE || mStatus == PTR_STATUS_COMPLETE)) {
            mStatus = PTR_STATUS_INIT;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIReset(this);
            }
        }
    }
}
