package com.altevan.consumer.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen density and dp to px conversion. The density starts as the system's, so dp2px works
 * before init(Context) is called.
 */
public class LocalDisplay {

    public static float SCREEN_DENSITY = Resources.getSystem().getDisplayMetrics().density;

    public static void init(Context context) {
        SCREEN_DENSITY = context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(float dp) {
        return (int) (dp * SCREEN_DENSITY + 0.5f);
    }
}
