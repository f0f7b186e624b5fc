/*
 * Answers a web page's request for the app's version with a JSON string holding versionCode and
 * versionName.
 */
package com.lannora.base.web.ext

import androidx.fragment.app.Fragment
import com.lannora.base.web.BaseWebExtApi
import org.json.JSONObject

class AppInfoApi: BaseWebExtApi {
    /**
     * 获取应用版本信息
     */
    fun getVersionInfo(fragment: Fragment, params: String): String {
        // Flag 0 asks only for the basic package record; requireContext throws if the fragment is
        // detached.
        val packageInfo = fragment.requireContext().packageManager.getPackageInfo(fragment.requireContext().packageName, 0)
        return JSONObject().apply {
            put("versionCode", packageInfo.versionCode)
            put("versionName", packageInfo.versionName)
        }.toString()
    }
}
