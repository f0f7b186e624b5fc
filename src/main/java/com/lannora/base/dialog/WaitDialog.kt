/*
 * Shows a loading dialog built from the dialog_loading layout, with one message TextView under its
 * control. The constructor and setAlertMsg share one rule: null or empty text hides the view with
 * GONE, and any other text is set and shown. setAlertMsg can be called later to change or hide it.
 */
package com.lannora.base.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.lannora.base.R
import com.lannora.base.utils.e

/**
 * 通用加载对话框.用于等待过程提示用, 例如网络请求时弹出此Dialog.
 * @param mContext 上下文, 定义加载框的基础上下文环境
 * @param alertMsg 提示内容. 提示内容为空则不展示加载文字, 反之Dialog中展示传入的加载提示内容.
 * @param cancelable Dialog是否允许取消.默认不允许取消.
 */
class WaitDialog(mContext: Context, alertMsg: CharSequence? = null, cancelable: Boolean = false) : AppCompatDialog(mContext, R.style.WaitDialog) {
    private var loadingMessage: TextView

    init {
        // The content view must be set first, or findViewById finds nothing and the !! below
        // throws.
        setContentView(R.layout.dialog_loading)
        setCancelable(cancelable)
        loadingMessage = findViewById(R.id.loading_message)!!
        if (alertMsg == null || alertMsg.isEmpty()) {
            loadingMessage.visibility = View.GONE
        } else {
            loadingMessage.text = alertMsg
            loadingMessage.visibility = View.VISIBLE
        }
    }

    /**
     * 设置加载后面提示的文字内容
     * @param alertMsg CharSequence 加载后面的提示文字内容
     */
    fun setAlertMsg(alertMsg: CharSequence? = null){
        try {
            if (alertMsg == null || alertMsg.isEmpty()) {
                loadingMessage.visibility = View.GONE
            } else {
                loadingMessage.text = alertMsg
                loadingMessage.visibility = View.VISIBLE
            }
        }catch (exception:Exception){
            // Any exception from updating the view is passed to e with the "WaitDialog" tag rather
            // than thrown.
            exception.e("WaitDialog")
        }
    }
}
