/*
 * Stand-in for the toast library's toast interface (com.hjq.toast is not served by any registry
 * here): what a strategy hands back for ToastUtils to fill and show.
 */
package com.hjq.toast.config;

public interface IToast {
    void setText(CharSequence text);

    void setDuration(int duration);

    void setGravity(int gravity, int xOffset, int yOffset);

    void show();

    void cancel();
}
