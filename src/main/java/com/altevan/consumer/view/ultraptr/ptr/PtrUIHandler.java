/*
 * Receives pull-to-refresh lifecycle events from the frame: prepare, begin, complete and reset. It
 * also receives position updates that carry the touch state, a status byte and the indicator.
 */
package com.altevan.consumer.view.ultraptr.ptr;

import com.altevan.consumer.view.ultraptr.ptr.indicator.PtrIndicator;

public interface PtrUIHandler {

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);

    void onUIReset(PtrFrameLayout frame);

}
