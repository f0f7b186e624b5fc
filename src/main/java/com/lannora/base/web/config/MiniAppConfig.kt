/*
 * Holds a mini app's id, optional file and entry page, and builds a WebAppConfig pointing at that
 * page under the cache directory.
 */
package com.lannora.base.web.config

import com.lannora.base.BaseApp
import java.io.File

/**
 * The URL is fixed at construction, so BaseApp.globalContext must already be set.
 */
class MiniAppConfig(
    val appId: String,
    val file: File? = null,
    val indexPage: String = "index.html"
) {

    /**
     * Resolves to file://<cacheDir>/<appId>/<indexPage>, e.g. file://<cacheDir>/demo/index.html by default.
     */
    var webAppConfig: WebAppConfig =
        WebAppConfig("file://${BaseApp.globalContext.cacheDir.absolutePath}/$appId/$indexPage")

}
