/*
 * Shows a bottom-anchored dialog that lists text rows above a cancel button. The styling setters
 * only store values. onCreate sets the layout and window, then addView builds the rows from the
 * stored values. The setItemList overloads redraw at once only after onCreate; before that,
 * onCreate draws whatever they stored. Tapping a row dismisses the dialog, then passes its index
 * to Callback and its text to CallbackResId.
 */
package com.lannora.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.lannora.base.R;
import com.lannora.base.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class BottomListDialog extends Dialog {

    /**
     * Starts empty; the List overload swaps in the caller's list object, while the varargs
     * overloads clear and refill whichever list is held, including one passed in earlier.
     */
    private List<CharSequence> itemList = new ArrayList<>();
    private CharSequence cancelTxt;
    /**
     * Zero counts as unset, so addView falls back to its default gray.
     */
    private int itemTextColor, cancelTextColor;
    /**
     * Sizes are in dip; zero or less falls back to 14, and the cancel size falls back to the item
     * size.
     */
    private int itemTextSize, cancelTextSize;
    private boolean itemTextBold, cancelTextBold;
    private Callback callback;
    private CallbackResId mCallbackResId;
    private LinearLayout contentView;

    public BottomListDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
    }

    public void setItemTextSize(int itemTextSize){
        this.itemTextSize = itemTextSize;
    }

    public void setItemTextColor(@ColorInt int itemTextColor){
        this.itemTextColor = itemTextColor;
    }

    public void setCancelTextColor(@ColorInt int cancelTextColor){
        this.cancelTextColor = cancelTextColor;
    }

    public void setCancelTextBold(boolean cancelTextBold){
        this.cancelTextBold = cancelTextBold;
    }

    public void setItemTextBold(boolean itemTextBold){
        this.itemTextBold = itemTextBold;
    }

    public void setCancelTextSize(int cancelTextSize){
        this.cancelTextSize = cancelTextSize;
    }

    /**
     * 取消txt文字内容
     * @param cancelTxt
     */
    public void setCancelTxt(CharSequence cancelTxt) {
        this.cancelTxt = cancelTxt;
    }

    /**
     * 项目列表
     * @param itemList
     */
    public void setItemList(@NonNull List<CharSequence> itemList){
        // Null is ignored and the current items stay.
        if(itemList == null) return;
        this.itemList = itemList;
        if(contentView != null){
            addView();
        }
    }

    /**
     * 项目列表
     * @param strIds
     */
    public void setItemList(@StringRes int... strIds){
        if(strIds == null || strIds.length <= 0) return;
        // An empty or null array returns above, so the old items are kept rather than cleared.
        itemList.clear();
        for(int i = 0; i < strIds.length; i ++){
            itemList.add(getContext().getString(strIds[i]));
        }
        // contentView is set only in onCreate, so before the dialog is created the items are just
        // stored.
        if(contentView != null){
            addView();
        }
    }

    /**
     * 项目列表
     * @param strs
     */
    public void setItemList(CharSequence... strs){
        if(strs == null || strs.length <= 0) return;
        itemList.clear();
        for(int i = 0; i < strs.length; i ++){
            itemList.add(strs[i]);
        }
        if(contentView != null){
            addView();
        }
    }

    public void setCallback(Callback callback){
        this.callback = callback;
    }

    public void setCallbackResId(CallbackResId callback){
        this.mCallbackResId = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_list);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The dialog takes 90 percent of the screen width, so a 1080 px screen gives 972 px.
        params.width = (int) (ScreenUtil.getScreenWidth(getContext()) * .9f);
        window.setAttributes(params);
        contentView = findViewById(R.id.content);
        // Cancel only dismisses and fires neither callback.
        findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        addView();
    }

    private void addView(){
        // addView can run many times, so old rows and dividers are removed before rebuilding.
        if(contentView.getChildCount() > 0){
            contentView.removeAllViews();
        }
        int color = Color.parseColor("#666666");
        int lineColor = Color.parseColor("#efefef");
        // Rows are 52 dp and dividers 1 dp, converted to pixels once for the loop.
        int height = ScreenUtil.dip2px(getContext(), 52),
                lineHeight = ScreenUtil.dip2px(getContext(), 1);
        for(int i = 0; i < itemList.size(); i ++){
            TextView tv = new TextView(getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    itemTextSize > 0 ? itemTextSize : 14);
            tv.setTextColor(itemTextColor != 0 ? itemTextColor : color);
            tv.setText(itemList.get(i));
            if(itemTextBold){
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height);
            params.gravity = Gravity.CENTER;
            tv.setGravity(Gravity.CENTER);
            contentView.addView(tv, params);
            // Lambdas need an effectively final copy of the loop index.
            int finalI = i;
            tv.setOnClickListener(v -> {
                // The dialog is dismissed before the callbacks run, and both callbacks fire if
                // both are set.
                dismiss();
                if(callback != null){
                    callback.onItemClick(finalI);
                }
                if(mCallbackResId != null){
                    // The row text is read from itemList when tapped, so it reports the item at
                    // that index at that moment.
                    mCallbackResId.onItemClick(itemList.get(finalI).toString());
                }
            });
            // Dividers go only between rows, so three items give two lines.
            if(i < itemList.size() - 1){// 非最后项，添加分割线
                View line = new View(getContext());
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        lineHeight);
                line.setBackgroundColor(lineColor);
                contentView.addView(line, lineParams);
            }
        }
        // The default label is written back into cancelTxt, so it persists across rebuilds.
        if(cancelTxt == null){
            cancelTxt = "取消";
        }
        TextView cancel = findViewById(R.id.cancel);
        // With itemTextSize 16 and cancelTextSize 0, cancel uses 16; with cancelTextSize 18 it
        // uses 18.
        int size = itemTextSize > 0 ? itemTextSize : 14;
        if(cancelTextSize > 0){
            size = cancelTextSize;
        }
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                size);
        cancel.setTextColor(cancelTextColor != 0 ? cancelTextColor : color);
        // Both branches set a typeface because a rebuild reuses the same cancel view and must
        // clear an earlier bold.
        if(cancelTextBold){
            cancel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
        }else{
            cancel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
        }
        cancel.setText(cancelTxt);
    }

    @Override
    public void show() {
        // Any Throwable from super.show() is printed and not rethrown, so show() returns normally.
        try{
            super.show();
        }catch (Throwable e){e.printStackTrace();}
    }

    public interface Callback{
        void onItemClick(int position);
    }

    public interface CallbackResId{
        void onItemClick(String str);
    }
}
