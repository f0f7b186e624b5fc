/*
 * Activity base that draws behind the system bars, then pushes the root view back in with margins
 * taken from the system bar insets. Only the left, right and bottom edges get margins, so content
 * still sits under the status bar at the top.
 */
package com.lannora.base.ui

import android.os.Bundle
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.databinding.ViewDataBinding

abstract class BaseMergeActivity<DB : ViewDataBinding> : BaseBindActivity<DB>() {
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(dataBinding.root) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                leftMargin = insets.left
                bottomMargin = insets.bottom
                rightMargin = insets.right
            }
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // applied a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

}
