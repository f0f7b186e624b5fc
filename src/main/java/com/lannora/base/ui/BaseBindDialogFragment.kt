/*
 * Base dialog fragment that inflates its layout with data binding, tied to the view lifecycle, and
 * uses the style from getDialogStyle both as the dialog theme and as the window animations.
 * Subclasses change window attributes through setLayoutParams and finish setup in initView;
 * onViewCreated calls both after the binding exists. show and dismiss tolerate calls made after
 * the host state is saved by falling back to commits that allow state loss.
 */
package com.lannora.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lannora.base.R

@Suppress("CanBeParameter")
abstract class BaseBindDialogFragment<DB : ViewDataBinding> : DialogFragment() {
    protected lateinit var dataBinding: DB

    @LayoutRes
    abstract fun getLayoutId(): Int

    @StyleRes
    protected open fun getDialogStyle(): Int = R.style.FragmentDialog

    protected open fun setLayoutParams(params: WindowManager.LayoutParams) {
    }

    protected open fun initView(view: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE removes the title bar; the style must be set here, before the dialog
        // itself is built.
        setStyle(STYLE_NO_TITLE, getDialogStyle())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(
            inflater, getLayoutId(), container, false
        )
        dataBinding.lifecycleOwner = viewLifecycleOwner
        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.let { window ->
            window.attributes.let { params ->
                params.windowAnimations = getDialogStyle()
                setLayoutParams(params)
                // Assigning the edited params back is what makes the window apply the new
                // animation and layout values.
                window.attributes = params
            }
        }
        initView(dataBinding.root)
    }

    fun show(manager: FragmentManager): BaseBindDialogFragment<DB> {
        // Once state is saved, a normal show would throw, so the reflective path is taken
        // directly. An IllegalStateException from show takes the same path, while any other
        // throwable is dropped and the dialog is not shown.
        if (manager.isStateSaved) {
            showInnerShow(this, manager)
        } else {
            try {
                show(manager, this.javaClass.simpleName)
            } catch (throwable: Throwable) {
                if (throwable is IllegalStateException) {
                    showInnerShow(this, manager)
                }
            }
        }
        return this
    }

    override fun dismiss() {
        try {
            dismissAllowingStateLoss()
        } catch (ignore: Exception) {
        }
    }

    /**
     * Adds the dialog with state loss allowed, marking it as shown through reflection.
     */
    @Suppress("SameParameterValue")
    private fun <T : ViewDataBinding> showInnerShow(
        fragment: BaseBindDialogFragment<T>,
        manager: FragmentManager
    ) {
        // Sets the same two flags that DialogFragment.show sets, so the fragment treats itself as
        // shown and later dismissal works as usual. Any failure here is swallowed and nothing is
        // added.
        try {
            DialogFragment::class.java.apply {
                getDeclaredField("mDismissed").apply {
                    isAccessible = true
                    set(fragment, false)
                }
                getDeclaredField("mShownByMe").apply {
                    isAccessible = true
                    set(fragment, true)
                }
            }
            manager.beginTransaction().add(fragment, fragment.javaClass.simpleName)
                .commitAllowingStateLoss()
        } catch (ignore: Throwable) {
        }
    }

}
