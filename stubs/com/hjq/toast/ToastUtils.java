/*
 * Stand-in for the toast library's entry point (com.hjq.toast is not served by any registry
 * here): init with a strategy, a gravity, and show, which hands the text to the strategy.
 */
package com.hjq.toast;

import android.app.Application;
import android.view.Gravity;

public final class ToastUtils {
    private static Application sApplication;
    private static ToastStrategy sStrategy;
    private static int sGravity = Gravity.CENTER;
    private static int sXOffset;
    private static int sYOffset;

    private ToastUtils() {
    }

    public static void init(Application application, ToastStrategy strategy) {
        sApplication = application;
        sStrategy = strategy;
    }

    public static void setGravity(int gravity, int xOffset, int yOffset) {
        sGravity = gravity;
        sXOffset = xOffset;
        sYOffset = yOffset;
    }

    public static void show(CharSequence text) {
        if (sStrategy == null) throw new IllegalStateException("ToastUtils has not been initialized");
        if (text == null || text.length() == 0) return;
        sStrategy.showToast(sApplication, text, sGravity, sXOffset, sYOffset);
    }
}
