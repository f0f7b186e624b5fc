/*
 * Stand-in for the toast library's default strategy (com.hjq.toast is not served by any registry
 * here). It keeps the text being shown in the private field mLatestText, which a subclass may
 * read and rewrite by reflection in createToast, makes the toast, asks for its duration and shows
 * it as an Android toast, cancelling the one before.
 */
package com.hjq.toast;

import android.annotation.SuppressLint;
import android.app.Application;
import android.widget.Toast;

import com.hjq.toast.config.IToast;

public class ToastStrategy {
    private CharSequence mLatestText;
    private IToast mLastToast;

    public IToast createToast(Application application) {
        @SuppressLint("ShowToast") Toast toast = Toast.makeText(application, "", Toast.LENGTH_SHORT);
        return new IToast() {
            @Override
            public void setText(CharSequence text) {
                toast.setText(text);
            }

            @Override
            public void setDuration(int duration) {
                toast.setDuration(duration);
            }

            @Override
            public void setGravity(int gravity, int xOffset, int yOffset) {
                toast.setGravity(gravity, xOffset, yOffset);
            }

            @Override
            public void show() {
                toast.show();
            }

            @Override
            public void cancel() {
                toast.cancel();
            }
        };
    }

    public int getToastDuration(CharSequence text) {
        return text != null && text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }

    void showToast(Application application, CharSequence text, int gravity, int xOffset, int yOffset) {
        mLatestText = text;
        IToast toast = createToast(application);
        toast.setText(mLatestText);
        toast.setDuration(getToastDuration(mLatestText));
        toast.setGravity(gravity, xOffset, yOffset);
        if (mLastToast != null) mLastToast.cancel();
        mLastToast = toast;
        toast.show();
    }
}
