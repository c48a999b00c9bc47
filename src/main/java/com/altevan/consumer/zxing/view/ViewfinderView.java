/*
 * Draws a translucent mask over the whole view except a centred square, then a 4 px border around
 * that square.
 */
package com.altevan.consumer.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a dim mask outside a centred square and a border round the
 * square, where the code is to be held.
 */
public class ViewfinderView extends View {

    private final Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The square is 3/5 of the shorter side: in a 1080 x 1920 view, side is 648, left 216 and
        // top 636.
        int side = Math.min(width, height) * 3 / 5;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        int right = left + side;
        int bottom = top + side;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // Four bands around the square that do not overlap, so the mask has one even shade.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xff3d85fd);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Only asks for a redraw; the frame is the same each time.
     */
    public void drawViewfinder() {
        invalidate();
    }
}
