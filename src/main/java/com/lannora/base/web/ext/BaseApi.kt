/*
 * Provides bridge methods that each take a Fragment and a JSON string of params, and either act
 * directly, return a String result, or report back through an ICallback. showToast and printLog
 * parse params with Gson; when parsing fails they log the exception under the tag "JSON" and do
 * nothing else. previewMedia returns an error text on failure and an empty string on success.
 * saveCacheFile runs inside a coroutine started from the fragment, downloads the file into
 * cacheDir, and reports a file URI or an error message through the callback.
 */
package com.lannora.base.web.ext

import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lannora.base.launch
import com.lannora.base.launchIO
import com.lannora.base.model.WebLogConfig
import com.lannora.base.model.WebToastConfig
import com.lannora.base.utils.LogUtils
import com.lannora.base.utils.ScreenUtil
import com.lannora.base.utils.e
import com.lannora.base.utils.md5
import com.lannora.base.utils.openPreview
import com.lannora.base.utils.toast
import com.lannora.base.utils.urlRegex
import com.lannora.base.web.BaseWebExtApi
import com.lannora.base.web.ICallback
import com.google.gson.Gson
import com.luck.picture.lib.entity.LocalMedia
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONObject
import java.io.File
import java.net.URL

class BaseApi : BaseWebExtApi {
    /**
     * 描述：native Toast</br>
     *
     * {"content":"hello"}
     */
    fun showToast(fragment: Fragment, params: String) {
        val config = try {
            Gson().fromJson(params, WebToastConfig::class.java)
        } catch (e: Exception) {
            e.e("JSON")
            null
        }
        if (config == null) return
        // Any duration other than LENGTH_SHORT or LENGTH_LONG falls back to LENGTH_SHORT.
        config.content.toast(if (config.duration in Toast.LENGTH_SHORT..Toast.LENGTH_LONG) config.duration else Toast.LENGTH_SHORT)
    }

    /**
     * 描述：预览已加载的媒体文件</br>
     *
     * params是一个json对象：{"paths":[{"path":"xxx","mimeType":"image/jpeg"}],"currentPosition":0}
     */
    fun previewMedia(fragment: Fragment, params: String): String {
        // Errors go back to the caller as text instead of exceptions, and the caller reads an
        // empty return value as success.
        val context = fragment.activity ?: return "环境异常"

        val json = JSONObject(params)
        val jsonArr = json.optJSONArray("paths") ?: return "paths 参数不能为 null"
        if (jsonArr.length() == 0) return "paths 参数不能为空"
        val pathArray = arrayListOf<LocalMedia>()
        for (i in 0 until jsonArr.length()) {
            val media = LocalMedia()
            jsonArr.optJSONObject(i).run {
                media.path = optString("path")
                // When an entry has no mimeType, it is treated as a JPEG image.
                media.mimeType = optString("mimeType", "image/jpeg")
                pathArray.add(media)
            }
        }
        // The position must index into the parsed list. With two paths, only 0 or 1 is accepted,
        // and 2 returns the message.
        val currentPosition = json.optInt("currentPosition", 0)
        if (currentPosition < 0 || currentPosition >= pathArray.size) return "currentPosition必须符合 0<=${currentPosition}<${pathArray.size}，当前值为:${currentPosition}"
        context.openPreview(pathArray, currentPosition)
        return ""
    }

    /**
     * 描述：打印日志
     */
    fun printLog(fragment: Fragment, params: String) {
        val log = try {
            Gson().fromJson(params, WebLogConfig::class.java)
        } catch (e: Exception) {
            e.e("JSON")
            null
        }
        if (log == null) return
        // Levels 1 to 4 map to verbose through warn. Any other value, such as 0 or 7, is logged at
        // error level.
        when (log.level) {
            1 -> LogUtils.v(log.tag, log.log)
            2 -> LogUtils.d(log.tag, log.log)
            3 -> LogUtils.i(log.tag, log.log)
            4 -> LogUtils.w(log.tag, log.log)
            else -> LogUtils.e(log.tag, log.log)
        }
    }

    /**
     * 描述：获取状态栏高度
     */
    fun getStatusBarHeight(fragment: Fragment, params: String): String {
        // The height is measured in pixels and returned in dp, as a decimal string.
        val result = ScreenUtil.getStatusBarHeight(fragment.activity)
        return ScreenUtil.px2dp(fragment.context, result).toString()
    }

    fun saveCacheFile(fragment: Fragment, params: String, callback: ICallback) {
        fragment.launch {
            val json = JSONObject(params)
            val fileUrl = json.optString("fileUrl", "")
            // A URL that does not match urlRegex, including the empty default, fails right away.
            if (fileUrl.matches(urlRegex)) {
                val context = fragment.context ?: return@launch
                // Without a fileName, the MD5 of the URL is used, so the same URL always maps to
                // the same cache file.
                val fileName = json.optString("fileName", fileUrl.md5)
                val file = File(context.cacheDir, fileName)
                // The canonical-path check rejects names such as "../x" that resolve outside
                // cacheDir, and names that resolve to cacheDir itself.
                if (!file.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator)) {
                    callback.onFail("fileName无效")
                    return@launch
                }
                // An existing file is returned as is, without checking whether it is still fresh.
                if (file.exists()) {
                    val uri = Uri.fromFile(file)
                    callback.onSuccess(uri.toString())
                    return@launch
                }
                // Returns null on success, otherwise an error message
                val msg = launchIO<String?> {
                    try {
                        URL(fileUrl).openConnection().run {
                            val inputStream = getInputStream()

                            file.sink().use {
                                it.buffer().use { buffer ->
                                    inputStream.use { stream -> buffer.writeAll(stream.source()) }
                                    // This is reached only after writeAll has copied the whole
                                    // stream. The use blocks close both the file sink and the
                                    // input stream.
                                    return@launchIO null
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A broken download leaves no file behind, so the next call fetches it again.
                        file.delete()
                        e.toString()
                    }
                }
                // Both null and an empty message count as success.
                if (msg.isNullOrEmpty()) {
                    val uri = Uri.fromFile(file)
                    callback.onSuccess(uri.toString())
                } else {
                    callback.onFail(msg)
                }
            } else {
                callback.onFail("fileUrl无效")
            }
        }
    }
}
