/*
 * Draws the text given to initWithString letter by letter and centred, with each letter's alpha
 * driven by the pull progress from onUIPositionChange. While a refresh runs, mLoop moves a
 * highlight colour one letter every STEP_MS milliseconds by reposting itself, and
 * onUIRefreshComplete and onUIReset remove it. The view measures itself as the text plus its
 * padding.
 */
package com.altevan.consumer.view.ultraptr.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.altevan.consumer.view.ultraptr.ptr.PtrFrameLayout;
import com.altevan.consumer.view.ultraptr.ptr.PtrUIHandler;
import com.altevan.consumer.view.ultraptr.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header that shows a word: its letters fade in one by one as the header is
 * pulled out, and while refreshing a highlight runs along them.
 */
public class StoreHouseHeader extends View implements PtrUIHandler {

    private static final int COLOR_TEXT = 0xFFAAAAAA;
    private static final int COLOR_HIGHLIGHT = 0xFF3D85FD;
    private static final int STEP_MS = 100;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";
    private float mProgress;
    /**
     * -1 means that no letter is highlighted.
     */
    private int mHighlight = -1;

    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            // Wraps around the text, e.g. 5 letters step 0,1,2,3,4,0; Math.max keeps the divisor
            // at least 1, so empty text doesn't divide by zero.
            mHighlight = (mHighlight + 1) % Math.max(1, mText.length());
            invalidate();
            // Reposts itself, so the loop runs until removeCallbacks is called.
            postDelayed(this, STEP_MS);
        }
    };

    public StoreHouseHeader(Context context) {
        super(context);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics()));
        mPaint.setFakeBoldText(true);
    }

    public void initWithString(String text) {
        mText = text;
        // requestLayout is needed because the measured width depends on the text.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
        // Without a bottom padding the gap below the text matches the top padding.
        int height = getPaddingTop() + textHeight + Math.max(getPaddingBottom(), getPaddingTop());
        int width = getPaddingLeft() + (int) Math.ceil(mPaint.measureText(mText)) + getPaddingRight();
        // resolveSize keeps the wanted size unless the parent's spec is exact, or is an at-most
        // limit smaller than it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = mText.length();
        // Starts at the left edge of the centred word; each letter then advances x by its own
        // width.
        float x = (getWidth() - mPaint.measureText(mText)) / 2;
        float y = getPaddingTop() - mPaint.getFontMetrics().ascent;
        for (int i = 0; i < n; i++) {
            String letter = mText.substring(i, i + 1);
            // setColor also resets the alpha, so the alpha is set after it.
            mPaint.setColor(i == mHighlight ? COLOR_HIGHLIGHT : COLOR_TEXT);
            // Letter i is fully shown once the pull has reached (i + 1) / n of the header height.
            float shown = Math.max(0, Math.min(1, mProgress * n - i));
            // Example: 4 letters at progress 0.6 give mProgress*n = 2.4, so letters 0 and 1 are
            // opaque, letter 2 gets alpha 102 and letter 3 is hidden.
            mPaint.setAlpha((int) (255 * shown));
            canvas.drawText(letter, x, y, mPaint);
            x += mPaint.measureText(letter);
        }
    }

    private void stopLoading() {
        removeCallbacks(mLoop);
        mHighlight = -1;
        invalidate();
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        stopLoading();
        // Progress back at 0 hides every letter until the next pull.
        mProgress = 0;
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        // Removed first so that a repeated refresh start doesn't run two loops; running mLoop at
        // once moves the highlight from -1 to the first letter.
        removeCallbacks(mLoop);
        mHighlight = -1;
        mLoop.run();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        stopLoading();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Clamped at 1, the point where every letter is opaque.
        mProgress = Math.min(1, ptrIndicator.getCurrentPercent());
        invalidate();
    }
}
