/*
 * Dispatches calls made for a WebFragment to extension modules looked up by name, and opens web
 * pages or unpacked mini-app bundles in WebActivity. A shared name-keyed module map, seeded with
 * three defaults and changed through registerApi and removeApi, serves both the sync and the
 * callback-based path. Each path first looks for a matching declared method by reflection and
 * falls back to the module's own invoke when none exists. Opening a mini app checks a cached unzip
 * flag for its appId and clears the per-app cache directory if the last unzip did not finish. It
 * then either opens from that cache or unzips the supplied file on an IO coroutine before opening.
 */
package com.lannora.base.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lannora.base.cache.CacheManager
import com.lannora.base.launch
import com.lannora.base.launchIO
import com.lannora.base.utils.LogUtils
import com.lannora.base.utils.ZipUtil
import com.lannora.base.utils.deleteFile
import com.lannora.base.web.config.MiniAppConfig
import com.lannora.base.web.config.WebAppConfig
import com.lannora.base.web.ext.AppInfoApi
import com.lannora.base.web.ext.BaseApi
import com.lannora.base.web.ext.ControlApi
import java.io.File

object WebManager {

    /**
     * Keyed by module name; registering an existing name, including a default one, replaces that
     * module.
     */
    private val webExtApi = mutableMapOf<String, BaseWebExtApi>()

    /**
     * 允许获取gps定位功能的page名
     */
    val gpsWhitelistPage = mutableSetOf<String>()

    /**
     * 禁用跳转系统意图的page名
     */
    val blacklistJumpIntentPage = mutableSetOf<String>()

    init {
        webExtApi["appInfoApi"] = AppInfoApi()
        webExtApi["controlApi"] = ControlApi()
        webExtApi["baseApi"] = BaseApi()
    }

    fun invokeSync(
        fragment: WebFragment,
        moduleName: String,
        methodName: String,
        params: String
    ): String {
        LogUtils.i("WebFragment", "syncRun->module:$moduleName;method:$methodName;params:$params")

        var result: String
        val module = webExtApi[moduleName]
        if (module != null) {
            try {
                // getDeclaredMethod finds only methods declared on the module's own class with
                // exactly (Fragment, String) parameters, so inherited methods go to the fallback
                // below.
                val method = module::class.java.getDeclaredMethod(
                    methodName,
                    Fragment::class.java,
                    String::class.java
                )
                val value = method.invoke(
                    module,
                    fragment,
                    params
                )
                // Any other return type, such as a Unit method, yields an empty string.
                result = if (method.returnType == String::class.java) value as String else ""
            } catch (e: NoSuchMethodException) {
                // No matching declared method: use the module's generic dispatcher
                result = module.invoke(fragment, methodName, params)
            }
        } else {
            // An unknown module is reported as the result string rather than thrown.
            result = "not moduleName:$moduleName"
        }

        return result
    }

    fun invoke(
        fragment: WebFragment,
        moduleName: String,
        methodName: String,
        params: String,
        callbackId: String
    ) {
        LogUtils.i(
            "WebFragment",
            "asyncRun->module:$moduleName;method:$methodName;params:$params;callbackId:$callbackId"
        )
        // The wrapper binds replies to this fragment and callbackId; the target method reports
        // through it.
        val callback = CallbackWrapper(fragment, callbackId)
        val module = webExtApi[moduleName]

        if (module != null) {
            try {
                // Same lookup as invokeSync but with a trailing ICallback parameter, and the
                // return value is ignored.
                val method = module::class.java.getDeclaredMethod(
                    methodName,
                    Fragment::class.java,
                    String::class.java,
                    ICallback::class.java
                )
                method.invoke(module, fragment, params, callback)
            } catch (e: NoSuchMethodException) {
                module.invoke(fragment, methodName, params, callback)
            }
        } else {
            // An unknown module is reported as a failure through the callback.
            callback.onFail("not moduleName:$moduleName")
        }
    }

    fun registerApi(moduleName: String, api: BaseWebExtApi) {
        webExtApi[moduleName] = api
    }

    fun removeApi(moduleName: String) {
        webExtApi.remove(moduleName)
    }

    /**
     * The url travels inside a Bundle, while the title and bar settings are added as separate
     * extras under these keys.
     */
    fun openWebApp(context: Context, config: WebAppConfig) {
        val intent = Intent(context, WebActivity::class.java)
        val bundle = Bundle()
        bundle.putString("url", config.url)
        intent.putExtras(bundle)
        intent.putExtra("titleConfig", config.titleConfig)
        intent.putExtra("statusBarColor", config.statusBarColor)
        intent.putExtra("navigationBarColor", config.navigationBarColor)
        intent.putExtra("windowLightStatusBar", config.windowLightStatusBar)
        intent.putExtra("mergeStatusBar", config.mergeStatusBar)
        context.startActivity(intent)
    }

    fun openMiniApp(
        activity: AppCompatActivity,
        miniAppConfig: MiniAppConfig,
        openCallback: ((Pair<Boolean, Exception?>) -> Unit)? = null
    ) {
        // Rejected before any file work, since File(cacheDir, "") would resolve to cacheDir
        // itself.
        if (miniAppConfig.appId.isEmpty()) {
            openCallback?.invoke(false to Exception("appId不能为空"))
            return
        }

        val parentFile = File(activity.cacheDir, miniAppConfig.appId)
        if (!parentFile.exists()) {
            parentFile.mkdirs()
        }

        // The flag is set false before unzipping and true only after success, so false here means
        // no unpack or an interrupted one, and its partial contents are deleted.
        val unzipSuccess: Boolean = CacheManager.getBoolean("${miniAppConfig.appId}_unzip", false)
        if (!unzipSuccess) {
            deleteFile(parentFile)
        }

        if (miniAppConfig.file == null) {
            // The cache counts only if a top-level entry named indexPage exists; if listFiles
            // returns null, hasCache is null and the failure branch runs.
            val hasCache = parentFile.listFiles()?.any { it.name == miniAppConfig.indexPage }
            if (hasCache == true) {
                openWebApp(activity, miniAppConfig.webAppConfig)
                openCallback?.invoke(true to null)
            } else {
                openCallback?.invoke(false to Exception("file is null and cache is empty"))
            }
        } else {
            activity.launch {
                val result = launchIO {
                    // Previous contents are removed first so files from an older bundle do not mix
                    // with the new one.
                    deleteFile(parentFile)
                    try {
                        CacheManager.put("${miniAppConfig.appId}_unzip", false)
                        ZipUtil.unzip(miniAppConfig.file!!.absolutePath, parentFile.absolutePath)
                        CacheManager.put("${miniAppConfig.appId}_unzip", true)
                        true to null
                    } catch (e: Exception) {
                        false to e
                    }
                }
                // A null result opens nothing and is reported as a failure with a generic
                // exception.
                if (result?.first == true) openWebApp(activity, miniAppConfig.webAppConfig)
                openCallback?.invoke(result ?: (false to Exception("未知错误")))
            }
        }
    }
}
