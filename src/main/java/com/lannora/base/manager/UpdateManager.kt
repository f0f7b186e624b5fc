/*
 * Downloads an update APK into an apks folder under external files and reports progress through
 * downloadState. While downloadForBackground is true, the collector started in init mirrors that
 * progress in a notification. Tapping that notification sends a broadcast to EventListener, which
 * retries a failed download or installs the finished file. The object reads BaseApp.globalContext
 * while it initialises, so that field must be set before the object is first touched.
 */
package com.lannora.base.manager

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.lannora.base.BaseApp
import com.lannora.base.launch
import com.lannora.base.launchIO
import com.lannora.base.net.NetApi
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

object UpdateManager {
    /**
     * Read once when the object initialises; labelRes is resolved as a string resource.
     */
    private val appName = BaseApp.globalContext.packageManager.getApplicationInfo(BaseApp.globalContext.packageName, 0)
        .let {
            BaseApp.globalContext.getString(it.labelRes)
        }
    private val smallIcon = BaseApp.globalContext.packageManager.getApplicationInfo(BaseApp.globalContext.packageName, 0).icon
    private const val NOTIFICATION_EVENT_DOWNLOAD = "com.lannora.base.update.download"
    private const val NOTIFICATION_EVENT_INSTALL = "com.lannora.base.update.install"
    /**
     * Every state uses this ID, so each post replaces the previous notification.
     */
    const val NOTIFICATION_ID = 256
    private var lastNotificationTime = 0L
    /**
     * Registered by init for both actions. A retry reuses the last requested pair, and an install
     * uses the file that showNotification stored.
     */
    class EventListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                NOTIFICATION_EVENT_DOWNLOAD -> {
                    downloadDescInfo?.let {
                        downloadApk(it)
                    }
                }
                NOTIFICATION_EVENT_INSTALL -> {
                    downFile?.let {
                        installApk(it)
                    }
                }
            }
        }
    }
    /**
     * Pairs of progress and file: 0 to below 100 with null while downloading, 100 with the APK on
     * success, -1 with null on failure. There is no replay, so a value emitted while nothing
     * collects is lost.
     */
    val downloadState = MutableSharedFlow<Pair<Float, File?>>()
    var downloadForBackground = false

    internal var downloadDescInfo: Pair<Int, String>? = null
    private var downFile: File? = null
    /**
     * Re-entry guard, cleared when the collector sees 100 or -1.
     */
    internal var downloading = false
    init {
        val currVersionCode = BaseApp.globalContext.packageManager
            .getPackageInfo(BaseApp.globalContext.packageName, 0).versionCode
        NotificationManagerCompat.from(BaseApp.globalContext).let {
            if (it.getNotificationChannel("other_notification") == null) {
                it.createNotificationChannel(
                    NotificationChannelCompat.Builder(
                        "other_notification",
                        NotificationManagerCompat.IMPORTANCE_LOW
                    ).setName("其他通知")
                        .build()
                )
            }
        }
        val filter = IntentFilter().apply {
            addAction(NOTIFICATION_EVENT_INSTALL)
            addAction(NOTIFICATION_EVENT_DOWNLOAD)
        }
        // androidx.core 1.6.0 has no ContextCompat.registerReceiver: from API 33 the platform
        // takes the flag itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) BaseApp.globalContext.registerReceiver(
            EventListener(),
            filter,
            Context.RECEIVER_NOT_EXPORTED
        ) else BaseApp.globalContext.registerReceiver(EventListener(), filter)

        // 清理临时文件和不高于当前版本的安装包
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            launchIO {
                val apkDir = File(BaseApp.globalContext.getExternalFilesDir(null), "apks")
                if (apkDir.exists()) {
                    apkDir.listFiles()?.forEach {
                        // A leftover .temp file is a download that was interrupted before its
                        // rename.
                        if (it.name.endsWith("temp")) {
                            it.delete()
                        } else {
                            try {
                                // With installed versionCode 12, 9.apk and 12.apk are deleted and
                                // 13.apk is kept; a non-numeric name throws and is deleted in the
                                // catch.
                                if (it.name.replace(".apk", "").toInt() <= currVersionCode) {
                                    it.delete()
                                }
                            } catch (e: Exception) {
                                it.delete()
                            }
                        }
                    }
                }
            }
        }
        ProcessLifecycleOwner.get().launch {
            downloadState.collect {
                if (downloadForBackground) {
                    showNotification(it)
                }
            }
        }
    }

    fun downloadApk(descInfo: Pair<Int, String>) {
        // A call made during a download is ignored and does not replace the stored pair.
        if (downloading) return
        downloading = true
        downloadDescInfo = descInfo
        ProcessLifecycleOwner.get().launch {
            flow<Pair<Float, File?>> {
                try {
                    val (id, url) = downloadDescInfo!!
                    val apkDir = File(BaseApp.globalContext.getExternalFilesDir(null), "apks")
                    if (!apkDir.exists()) {
                        apkDir.mkdirs()
                    }
                    val tempFile = File(apkDir, "$id.temp")
                    val apkFile = File(apkDir, "$id.apk")
                    // An existing <id>.apk is reused without a network call and reported as 100 at
                    // once.
                    if (!apkFile.exists()) {
                        if (tempFile.exists()) {
                            tempFile.delete()
                        }
                        var lastValue = 0f
                        NetApi.download(
                            url,
                            FileOutputStream(tempFile)
                        ) { _, _, value ->
                            if (value != lastValue && value < 100) {
                                emit(value to null)
                                lastValue = value
                            }
                        }
                        // Writing to .temp first means a file with the .apk name only appears for
                        // a finished download.
                        tempFile.renameTo(apkFile)
                    }
                    emit(100f to apkFile)
                } catch (e: Throwable) {
                    Log.e("UpdateManager", Log.getStackTraceString(e))
                    // Any failure, network or file, is logged and turned into -1, so the collector
                    // clears downloading.
                    emit(-1f to null)
                }
            }.onEach {
                // Clearing the pair on success stops a later retry broadcast from downloading
                // again.
                if (it.first >= 100f) {
                    downloadDescInfo = null
                }
            }.flowOn(Dispatchers.IO).collect {
                // For example, 42.5 keeps downloading true, while 100 or -1 sets it to false.
                downloading = it.first >= 0f && it.first < 100f
                downloadState.emit(it)
            }
        }
    }

    @SuppressLint("LaunchActivityFromNotification")
    internal fun showNotification(result: Pair<Float, File?>) {
        // Only in-progress values are throttled, so 0, 100 and -1 always post; a 100 arriving 300
        // ms after a progress post still shows.
        if (result.first > 0f && result.first < 100f) {
            //1000毫秒显示一次
            if (SystemClock.elapsedRealtime() - lastNotificationTime < 1000) {
                return
            }
        }
        lastNotificationTime = SystemClock.elapsedRealtime()
        val notification = NotificationCompat.Builder(BaseApp.globalContext, "other_notification")
            .setSmallIcon(smallIcon)
            .setContentTitle("正在下载")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // A max of 10000 with the value times 100 keeps two decimals: 42.5% becomes 4250.
        if (result.first < 100f && result.first >= 0f) {
            notification.setContentText("${result.first}%")
                .setProgress(10000, (result.first * 100).toInt(), false)
        } else if (result.first >= 100) {
            // Stored for EventListener, which installs the file when the completion notification
            // is tapped.
            downFile = result.second
            notification.setProgress(0, 0, false)
            // Request code 100 is shared with the retry intent; setPackage limits the broadcast to
            // this app.
            notification.setContentIntent(
                PendingIntent.getBroadcast(
                    BaseApp.globalContext, 100,
                    Intent(NOTIFICATION_EVENT_INSTALL).setPackage(BaseApp.globalContext.packageName), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
                .setContentText("下载完成，点击安装")
        } else if (result.first < 0) {
            notification.setProgress(0, 0, false)
            notification.setContentIntent(
                PendingIntent.getBroadcast(
                    BaseApp.globalContext, 100,
                    Intent(NOTIFICATION_EVENT_DOWNLOAD).setPackage(BaseApp.globalContext.packageName), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
                .setContentText("下载失败，点击重试")
        }
        NotificationManagerCompat.from(BaseApp.globalContext).notify(NOTIFICATION_ID, notification.build())
    }

    fun installApk(file: File) {
        val intent = Intent(Intent.ACTION_VIEW).setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
        // Lets the installer read the content URI built below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                BaseApp.globalContext, BaseApp.globalContext.packageName + ".fileprovider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // FLAG_ACTIVITY_NEW_TASK, set above, is needed because this starts an activity from an
        // application context.
        BaseApp.globalContext.startActivity(intent)
    }

    /**
     * 使用前注意
     * fileProvider
     *    需要配置 BaseApp.globalContext.packageName + ".fileprovider" 对应的 fileprovider
     */
}
