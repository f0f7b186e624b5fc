package com.lannora.base.web

import android.util.Base64
import android.webkit.WebView
import com.lannora.base.R

/**
 * Bound to one callbackId, which the page uses to match this result to its request.
 */
class CallbackWrapper(private val fragment: WebFragment, private val callbackId:String):ICallback{


    override fun onSuccess(data: String) {
        runJsBridge("success", data)
    }

    override fun onFail(failMsg: String) {
        runJsBridge("fail", failMsg)
    }

    private fun runJsBridge(result:String,msg:String){
        // If the fragment has no view or no webContent WebView, the result is dropped.
        fragment.view?.findViewById<WebView>(R.id.webContent)?.let {
            val js = "javascript:Native.onCallback('%s','%s')"
            // Both arguments go inside single quotes in the script, so both are escaped; data goes as
            // Base64 of its UTF-8 bytes, which the bridge script decodes.
            val data = Base64.encodeToString(msg.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val callback = String.format(
                js,
                escapeJs(callbackId),
                escapeJs("{\"state\":\"${result}\",\"data\":\"${data}\"}")
            )
            it.evaluateJavascript(callback,null)
        }
    }

    // escapes a value so it stays inside a single-quoted JS string literal
    private fun escapeJs(value:String):String{
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }
}
