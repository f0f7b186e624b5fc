/*
 * Sets up the application: MultiDex is installed while the base context attaches, then onCreate
 * stores the application in two companion globals, runs the shared toast, cache and activity
 * setup, and forces UpdateManager to initialize. Other code reads globalContext, so nothing may
 * use it before onCreate assigns it.
 */
package com.lannora.base

import android.app.Application
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.webkit.WebView

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.lannora.base.cache.CacheManager
import com.lannora.base.config.MyToastStrategy
import com.lannora.base.manager.ActivityManager
import com.lannora.base.manager.UpdateManager
import com.lannora.base.utils.ScreenUtil
import com.hjq.toast.ToastUtils

open class BaseApp: MultiDexApplication() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)

        MultiDex.install(base)
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before defInit, which reads globalContext; reading the lateinit before this
        // point throws.
        globalContext = this
        instance = this

        defInit()
        UpdateManager//触发 UpdateManager 初始化

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 processes cannot share one WebView data directory, so each process gets
            // its own name as suffix.
            WebView.setDataDirectorySuffix(getProcessName())
        }
    }

    companion object {
        lateinit var globalContext: Application
        lateinit var instance: Application

        fun defInit() {
            ToastUtils.init(globalContext, MyToastStrategy())
            ToastUtils.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, ScreenUtil.dip2px(globalContext, 80))
            CacheManager.init(globalContext)
            ActivityManager.init(globalContext)
        }
    }
}
