package com.altevan.consumer.view.ultraptr.ptr;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * The check that the screens' PtrHandlers use: may the content be pulled down, i.e. can it no
 * longer scroll up.
 */
public class PtrDefaultHandler {

    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        if (content instanceof AbsListView) {
            AbsListView list = (AbsListView) content;
            return list.getChildCount() == 0
                    || list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        if (content instanceof ScrollView) {
            return content.getScrollY() == 0;
        }
        return true;
    }
}
