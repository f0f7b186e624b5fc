/*
 * Downloads the update APK named by UpdateManager.downloadDescInfo into the app's "apks" folder,
 * emitting (percent, null) progress pairs, then (100, file). An existing finished file is emitted
 * at once, and any failure emits -1 with null.
 */
package com.lannora.base.manager

import android.util.Log
import com.lannora.base.BaseApp
import com.lannora.base.net.NetApi
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Pair<Float, File?>>.downloadApkFlow() {
    try {
        val (code, downloadUrl) = UpdateManager.downloadDescInfo!!

        val root = File(BaseApp.globalContext.getExternalFilesDir(null), "apks")
        if (!root.exists()) {
            root.mkdirs()
        }
        // Data goes to the .temp file and is renamed to .apk only after the download returns, so
        // an existing .apk counts as complete.
        val temp = File(root, "$code.temp")
        val finish = File(root, "$code.apk")
        if (!finish.exists()) {
            if (temp.exists()) {
                temp.delete()
            }
            var lastValue = 0f
            NetApi.download(downloadUrl, FileOutputStream(temp)) { current, total, _ ->
                // report progress only when it changes
                val progress = current * 100f / total
                // For example, 512 of 2048 bytes gives 25f.
                if (progress != lastValue) {
                    lastValue = progress
                    emit(progress to null)
                }
            }
            temp.renameTo(finish)
            emit(100f to finish)
        } else {
            emit(100f to finish)
        }
    } catch (e: Throwable) {
        Log.e("UpdateManager", Log.getStackTraceString(e))
        emit(-1f to null)
    }
}
