/*
 * Lets the client decide whether a pull-to-refresh may start, and react when it begins.
 */
package com.altevan.consumer.view.ultraptr.ptr;

import android.view.View;

public interface PtrHandler {

    boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);

    void onRefreshBegin(final PtrFrameLayout frame);
}
