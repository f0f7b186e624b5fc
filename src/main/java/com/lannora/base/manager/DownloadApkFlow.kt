package com.lannora.base.manager

import android.util.Log
import com.lannora.base.BaseApp
import com.lannora.base.net.NetApi
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Pair<Float, File?>>.downloadApkFlow() {
    try {
        val (code, downloadUrl) = UpdateManager.downloadDescInfo!!

        val root = File(BaseApp.globalContext.getExternalFilesDir(null), "apks")
        if (!root.exists()) {
            root.mkdirs()
        }
        val temp = File(root, "$code.temp")
        val finish = File(root, "$code.apk")
        if (!finish.exists()) {
            if (temp.exists()) {
                temp.delete()
            }
            val lastVal = Ref.FloatRef()
            val stream: OutputStream = FileOutputStream(temp)
            NetApi.download(downloadUrl, stream) { current, total, _ ->
                // report progress only when it changes
                val progress = current * 100f / total
                if (progress != lastVal.element) {
                    lastVal.element = progress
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
