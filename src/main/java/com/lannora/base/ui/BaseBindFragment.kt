/*
 * Fragment base that inflates its layout with data binding in onCreateView and ties the binding to
 * the view lifecycle, so binding observers stop when the view is destroyed.
 */
package com.lannora.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

@Suppress("CanBeParameter")
abstract class BaseBindFragment<DB : ViewDataBinding> : BaseFragment() {
    lateinit var dataBinding: DB
        protected set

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

    /**
     * Empty by default; subclasses override it only when they need setup.
     */
    override fun initView(view: View) {
    }

}
