package com.lannora.base

import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.lannora.base.cache.CacheManager
import com.lannora.base.manager.ActivityManager
import com.lannora.base.manager.UpdateManager

class BaseApp:MultiDexApplication() {
    companion object {
        lateinit var instance: Application
    }
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // 分包
        MultiDex.install(base)
    }
    override fun onCreate() {
        super.onCreate()
        // Set before the init calls below, so anything they trigger can already read
        // BaseApp.instance.
        instance = this
        CacheManager.init(this)
        ActivityManager.init(this)
        // Naming the object forces its initializer to run now rather than on first use.
        UpdateManager//触发 UpdateManager 初始化
        //Android 9.0之后非默认进程不能操作WebView需做处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Must run before any WebView is created in this process; each process then gets its
            // own WebView data directory.
            WebView.setDataDirectorySuffix(getProcessName())
        }

    }

}
