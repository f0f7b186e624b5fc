/*
 * Shows a web page in a WebView inside a fragment and links page scripts to native code. The URL
 * comes from saved state or from the "url" argument. initView sets up the WebView, registers this
 * fragment as the page object "native", and then either restores saved WebView state or loads the
 * URL. A script defining Native, invoke and invokeSync is injected on page start and on every
 * progress change, so page code can call WebManager through this fragment. The two inner clients
 * send non-http links to other apps, show the loading and error views, and turn page requests for
 * files, camera, microphone and location into native pickers and permission prompts.
 */
package com.lannora.base.web

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import androidx.lifecycle.whenCreated
import com.lannora.base.R
import com.lannora.base.config.ExoPlayerEngine
import com.lannora.base.config.GlideEngine
import com.lannora.base.config.pictureSelectorStyle
import com.lannora.base.databinding.WebFragmentBinding
import com.lannora.base.launch
import com.lannora.base.ui.BaseBindFragment
import com.lannora.base.utils.click
import com.lannora.base.utils.easyPermission
import com.lannora.base.utils.packageInfo
import com.lannora.base.utils.startActivityForCallback
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import java.io.File
import java.lang.reflect.Method

class WebFragment : BaseBindFragment<WebFragmentBinding>() {
    //返回键优先在网页内后退
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (dataBinding.webContent.canGoBack()) {
                dataBinding.webContent.goBack()
            } else {
                activity?.finish()
            }
        }
    }

    /**
     * Holds WebView state read in onCreate until initView restores it once; it is then cleared, so
     * a later view recreation loads url instead of stale state.
     */
    private var webBundle : Bundle? = null
    /**
     * Set from saved state in onCreate or from the arguments in initView; the reload button and
     * the link-routing fallback both read it.
     */
    private lateinit var url : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only runs after recreation; if the saved WebView had no URL, url becomes "" and initView
        // falls back to the argument.
        savedInstanceState?.apply {
            webBundle = getBundle("webBundle")
            url = getString("url") ?: ""
        }
    }

    override fun getLayoutId() = R.layout.web_fragment

    val webView: WebView
        get() = dataBinding.webContent

    override fun initView(view: View) {
        super.initView(view)

        // Precondition: unless restored, the arguments must carry a non-null "url", or the !!
        // throws.
        if (!this::url.isInitialized || url.isEmpty()) {
            url = requireArguments().getString("url")!!
        }

        // Reloads the starting url, not the page the user navigated to.
        dataBinding.reload click {
            dataBinding.alert.text = "正在努力加载中..."
            dataBinding.webContent.loadUrl(url)
        }
        // Closes the whole host activity, not just this fragment.
        dataBinding.close click {
            activity?.finish()
        }

        // Must run before restoreState or loadUrl so that JavaScript, the "native" bridge and both
        // clients are in place for the first page.
        initWeb()

        if (webBundle != null) {
            dataBinding.webContent.restoreState(webBundle!!)
            webBundle = null
        } else {
            dataBinding.webContent.loadUrl(url)
        }
        // Registered with viewLifecycleOwner, so the dispatcher drops the callback when this view
        // is destroyed and a recreated view adds a fresh one.
        launch {
            whenCreated {
                requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Calls a global onResume() on the current page, so page scripts can react to the fragment
        // becoming visible; onPause below does the same before super runs.
        dataBinding.webContent.loadUrl("javascript:onResume()")
    }

    override fun onPause() {
        dataBinding.webContent.loadUrl("javascript:onPause()")
        super.onPause()
    }

    override fun onDestroyView() {
        // The bridge is removed before destroy so page scripts can no longer reach this fragment
        // once the view is gone.
        dataBinding.webContent.removeJavascriptInterface("native")
        dataBinding.webContent.destroy()
        super.onDestroyView()
    }

    /**
     * Stores the WebView history in a nested bundle plus the current URL; onCreate reads both back
     * under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putBundle(
                "webBundle",
                Bundle().also {
                    dataBinding.webContent.saveState(it)
                }
            )
            putString("url",dataBinding.webContent.url)
        }
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWeb() {
        dataBinding.webContent.settings.apply {
            javaScriptEnabled = true
            //设置是否支持缩放
            setSupportZoom(true)
            //设置内置的缩放控件。若为false，则该WebView不可缩放
            this.builtInZoomControls = true
            //隐藏原生的缩放控件
            this.displayZoomControls = false
            //是否允许访问文件
            this.allowFileAccess = true
            //是否可以打开窗口通过 Javascript
            this.javaScriptCanOpenWindowsAutomatically = true
            //是否支持多个窗口
            setSupportMultipleWindows(false)

            domStorageEnabled = true
            databaseEnabled = true

            setGeolocationEnabled(true)
            //自适应屏幕
            setLoadWithOverviewMode(true)
            //设置使用宽的视角
            setUseWideViewPort(true)

            // Calls setAllowUniversalAccessFromFileURLs(false) by reflection on the settings
            // object's class; if that throws for any reason, it calls the setter directly and logs
            // the stack trace.
            try {
                //不允许file协议下的JS访问任意来源
                val clazz: Class<*> = javaClass
                val method: Method =
                    clazz.getDeclaredMethod("setAllowUniversalAccessFromFileURLs", Boolean::class.javaPrimitiveType)
                method.invoke(this, false)
            }catch (t : Throwable){
                setAllowUniversalAccessFromFileURLs(false)
                Log.e("Web", Log.getStackTraceString(t))
            }
        }
        dataBinding.webContent.apply {

            // Exposes the @JavascriptInterface methods invokeSync and invoke below to page scripts
            // as window.native.
            addJavascriptInterface(this@WebFragment, "native")

            //设置滚动条样式
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            //设置相应事件
            webViewClient = MyWebViewClient()
            webChromeClient = MyWebChromeClient()
        }
    }

    /**
     * Called from page scripts on a WebView background thread, not the main thread; WebManager's
     * string result goes straight back to the script as the return value.
     */
    @JavascriptInterface
    fun invokeSync(moduleName: String, methodName: String, params: String): String {
        return WebManager.invokeSync(this, moduleName, methodName, params)
    }

    /**
     * Returns nothing to the script; the result is expected later through callbackId, which the
     * injected Native.onCallback uses to settle the matching promise.
     */
    @JavascriptInterface
    fun invoke(moduleName: String, methodName: String, params: String, callbackId: String): Unit {
        WebManager.invoke(this, moduleName, methodName, params, callbackId)
    }

    /**
     * Injects a script in which invoke stores a promise's handlers under an id built from "ID:_"
     * and a running counter, then passes that id to native.invoke. Native.onCallback(id, json)
     * parses {state, data}, base64-decodes data as UTF-8, resolves when state is "success" and
     * rejects otherwise, and deletes the entry so each id settles once. The global invoke and
     * invokeSync helpers default params to "". Because getInstance reuses window.nativeInstance,
     * repeated injection keeps the pending callbacks.
     */
    private fun loadJS() {
        val js = "\"use strict\";function Native(){this._id=0,this.callBacks={}}Native.getInstance=function(){return window.nativeInstance||(window.nativeInstance=new Native),window.nativeInstance},Native.prototype.invokeSync=function(a,b,c){return window.native.invokeSync(a,b,c)},Native.prototype.invoke=function(a,b,c){var d=Native.getInstance(),e=\"ID:_\"+d._id++ +\"_\"+Date.now,f={};d.callBacks[e]=f;var g=new Promise(function(h,i){f.onSuccess=function(j){h(j)},f.onFail=function(j){i(j)}});return window.native.invoke(a,b,c,e),g},Native.onCallback=function(a,b){if(this.getInstance()){var c=JSON.parse(b),d=Native.getInstance().callBacks,e=d[a];if(e){delete d[a];var f=decodeURIComponent(escape(window.atob(c.data)));\"success\"===c.state?e.onSuccess(f):e.onFail(f)}}};var invokeSync=function(a,b){var c=2<arguments.length&&arguments[2]!==void 0?arguments[2]:\"\";return Native.getInstance().invokeSync(a,b,c)},invoke=function(a,b){var c=2<arguments.length&&arguments[2]!==void 0?arguments[2]:\"\";return Native.getInstance().invoke(a,b,c)};"
        dataBinding.webContent.loadUrl("javascript:$js")
    }

    inner class MyWebViewClient : WebViewClient() {

        /**
         * Any scheme containing "http" returns false and loads in the WebView. Every other scheme
         * returns true, so the WebView never loads it, whether or not an outside app opens it.
         */
        override fun shouldOverrideUrlLoading(view: WebView,  request: WebResourceRequest): Boolean {
            //非http协议交由外部应用打开
            val uri = request.url
            if (uri.scheme?.contains("http") == true) {
                return false
            }
            // originalUrl can be null before the first page commits, so the fragment's url is used
            // instead.
            val urlView = view.originalUrl ?: url
            // Matching is by exact host or by "*." wildcard suffix: the entry "*.shop.com" is cut
            // to "shop.com", so a current page on m.shop.com blocks the jump to an outside app.
            val host = Uri.parse(urlView).host ?: ""
            //当前页面在黑名单中时不跳转外部应用
            val isBlackPage = WebManager.blacklistJumpIntentPage.contains(host) || WebManager.blacklistJumpIntentPage
                .filter {
                    it.startsWith("*.")
                }.any {
                    host.endsWith(it.substring(2))
                }
            if (!isBlackPage) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // The intent starts only when some activity resolves it; otherwise the link is
                // silently dropped.
                val info = view.context?.packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (info != null) {
                    view.context.startActivity(intent)
                }
            }
            return true
        }

        /**
         * Shows loading, clears any earlier error page and injects the bridge script early in the
         * page.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            dataBinding.loading.show()
            dataBinding.errorPage.visibility = View.GONE
            loadJS()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            dataBinding.loading.hide()
        }

        /**
         * Older callback: unsupported-scheme and host-lookup errors are ignored, so links handed
         * to other apps and failed redirects do not cover the page; any other code shows the error
         * page with its description.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            //处理不支持的协议跳转, ERROR_UNSUPPORTED_SCHEME = -10
            //处理网站跳转失败, ERROR_HOST_LOOKUP = -2
            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME && errorCode != WebViewClient.ERROR_HOST_LOOKUP) {
                dataBinding.errorPage.visibility = View.VISIBLE
                dataBinding.alert.text = "网络好像出了点问题哦~\n$description"
            }
        }

        /**
         * Only main-frame errors show the error page, so a failing image or script does not hide a
         * page that otherwise loaded.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame == true && error != null) {
                dataBinding.errorPage.visibility = View.VISIBLE
                dataBinding.alert.text = "网络好像出了点问题哦~\n${error.description?.toString() ?: ""}"
            }
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        //接收网页的标题
        override fun onReceivedTitle(view: WebView?, title: String?) {
            // The activity title follows the page title; a null title clears it.
            activity?.title = title
            super.onReceivedTitle(view, title)
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Re-injected at every progress step so the bridge is present whenever page scripts
            // run; the step value also drives the loading bar.
            loadJS()
            dataBinding.loading.setProgress(newProgress)
        }

        override fun onShowFileChooser(
            webView: WebView,  filePathCallback: ValueCallback<Array<Uri>>,   fileChooserParams: FileChooserParams
        ): Boolean {
            // Returning true takes charge of filePathCallback, which each branch below answers
            // exactly once. When detached, it returns false and the callback is left untouched.
            return activity?.run {
                //1: 图片, 2: 视频, 3: 图片和视频
                var type = 0
                if (fileChooserParams.acceptTypes.any { it == "image/*" }) type += 1
                if (fileChooserParams.acceptTypes.any { it == "video/*" }) type += 2
                if (type == 0) {
                    //启动系统选择界面
                    this@WebFragment.startActivityForCallback(fileChooserParams.createIntent()) {
                        // Passes at most one Uri taken from the result intent, or null when
                        // nothing came back.
                        filePathCallback.onReceiveValue(it?.data?.data?.let { uri -> arrayOf(uri) })
                    }
                } else {
                    PictureSelector.create(this)
                        .openGallery(
                            when (type) {
                                1 -> SelectMimeType.ofImage()
                                2 -> SelectMimeType.ofVideo()
                                else -> SelectMimeType.ofAll()
                            }
                        )
                        .setQueryFilterListener{ media -> media.mimeType.startsWith("audio") }
                        .setSelectorUIStyle(pictureSelectorStyle)
                        .setImageEngine (GlideEngine.createGlideEngine())
                        .setVideoPlayerEngine(ExoPlayerEngine())
                        .isPageSyncAlbumCount(true)
                        .setSelectionMode(
                            if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) SelectModeConfig.MULTIPLE
                            else SelectModeConfig.SINGLE
                        )
                        .isDisplayCamera(fileChooserParams.isCaptureEnabled)
                        .isPreviewAudio(true)
                        .isPreviewImage(true)
                        .isMaxSelectEnabledMask(true)
                        .setMaxSelectNum(
                            if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) 9 else 1
                        )
                        .isGif(true)
                        .forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: ArrayList<LocalMedia>?) {
                                val uris = result?.mapNotNull { localMedia ->
                                    val path = localMedia.availablePath ?: return@mapNotNull null
                                    if (path.startsWith("content://")) Uri.parse(path) else Uri.fromFile(File(path))
                                }
                                filePathCallback.onReceiveValue(uris?.toTypedArray())
                            }

                            override fun onCancel() {
                                filePathCallback.onReceiveValue(null)
                            }
                        })
                }
                true
            } ?: false
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Maps each runtime permission to the WebView resource it unlocks; only audio and
            // video capture are handled.
            val permissions = mutableMapOf<String, String>()
            // Only a permission declared in the app manifest is considered. If a page asks for
            // audio and video but only CAMERA is declared, only video capture is ever requested.
            if (packageInfo(flag = PackageManager.GET_PERMISSIONS).requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true
                && request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissions[Manifest.permission.RECORD_AUDIO] = PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }
            if (packageInfo(flag = PackageManager.GET_PERMISSIONS).requestedPermissions?.contains(Manifest.permission.CAMERA) == true
                && request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permissions[Manifest.permission.CAMERA] = PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
            // Nothing requested that the app can grant, so the page is refused at once.
            if (permissions.isEmpty()) {
                request.deny()
                return
            }
            this@WebFragment.easyPermission(permissions.keys.toTypedArray(), true) { granted ->
                if (granted.values.all { it }) {
                    // This runs only when every requested permission was granted; if any one is
                    // refused, the whole request is denied.
                    val resources = permissions.filterKeys { granted[it] == true }.values.toTypedArray()
                    request.grant(resources)
                } else request.deny()
            }
        }

        /**
         * Whitelisted hosts go straight to the runtime prompt; others first see a confirm dialog
         * naming the host. Location counts as granted if either the coarse or the fine permission
         * is granted, and retain is false, so the page asks again next time.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            val host = Uri.parse(origin).host ?: ""
            if (!WebManager.gpsWhitelistPage.contains(host)) {
                SpannableString("是否允许 $host 使用您设备的位置信息?").apply {
                    // The prompt's prefix before the host is five characters, so the span from 5
                    // to 5 + host.length bolds exactly the host name.
                    setSpan(StyleSpan(Typeface.BOLD), 5, 5 + host.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    AlertDialog.Builder(requireContext()).setTitle("温馨提醒").setMessage(this)
                        .setPositiveButton("允许") { _, _ ->
                            this@WebFragment.easyPermission(
                                arrayOf(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            ) { granted -> callback.invoke(origin, granted.values.any { it }, false) }
                        }.setNegativeButton("拒绝") { _, _ ->
                            callback.invoke(origin, false, false)
                        }.setCancelable(false).show()
                }
            } else {
                this@WebFragment.easyPermission(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) { granted -> callback.invoke(origin, granted.values.any { it }, false) }
            }
            super.onGeolocationPermissionsShowPrompt(origin, callback)
        }
    }
}
