package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A tablet's smallest width is 600dp or more.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * In pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
