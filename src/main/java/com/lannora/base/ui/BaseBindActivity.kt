/*
 * Base activity that inflates its layout with data binding in onCreate and keeps the binding for
 * subclasses, then calls the initView hook, so dataBinding is ready when initView runs. It also
 * holds at most one wait dialog, shown by showLoading and hidden by dismissLoading; onDestroy
 * dismisses it before the activity goes away.
 */
package com.lannora.base.ui

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.lannora.base.dialog.WaitDialog

@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
abstract class BaseBindActivity<DB : ViewDataBinding> : AppCompatActivity() {
    protected lateinit var dataBinding: DB

    private var loadingDialog: WaitDialog? = null

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun initView(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataBinding = DataBindingUtil.setContentView(this, getLayoutId())
        initView(savedInstanceState)
    }

    fun <T : ViewDataBinding> bindView(): T =
        DataBindingUtil.setContentView(this, getLayoutId())

    override fun onDestroy() {
        dismissLoading()
        super.onDestroy()
    }

    fun showLoading(msg: CharSequence? = null) {
        // If a dialog is already on screen, only its message is replaced, so repeated calls never
        // stack dialogs.
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.setAlertMsg(msg)
            return
        }
        loadingDialog = WaitDialog(this, msg)

        loadingDialog?.show()
    }

    fun dismissLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }
}
