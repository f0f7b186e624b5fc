/*
 * Replaces data binding's android:onClick with a wrapper listener that ignores taps arriving
 * within 500 ms of the last accepted one.
 */
package com.lannora.base.utils;

import android.os.SystemClock;
import android.view.View;

import androidx.databinding.BindingAdapter;

public class ViewBindingAdapter {

    @BindingAdapter("android:onClick")
    public static void setOnClick(final View view, final View.OnClickListener clickListener) {
        view.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Each view keeps its own lastClickTime, which starts at 0, so the first tap
                // passes.
                if (lastClickTime < SystemClock.elapsedRealtime() - 500) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    clickListener.onClick(v);
                }
            }
        });
    }
}
