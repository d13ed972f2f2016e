/*
 * Keeps the app in the foreground with an ongoing, low-importance notification while recording is
 * requested. onCreate registers the notification channel first, so that it exists before
 * onStartCommand builds a notification on it. A START_RECORDING intent checks the RECORD_AUDIO
 * grant and then calls startForeground. A missing grant or a refused startForeground stops that
 * start request and returns START_NOT_STICKY. A STOP_RECORDING intent stops the service.
 */
package com.fentelor.kunjing.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class BackgroundRecordingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("BackgroundRecordingService", "Service created")

        // 创建通知渠道
        val channel = NotificationChannel(
            "recording_channel",
            "录音服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "正在后台录音"
            // VISIBILITY_PRIVATE hides the notification's text on a secure lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("BackgroundRecordingService", "Service destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("BackgroundRecordingService", "Service started with action: ${intent?.action}")

        // A null intent, as delivered when the system restarts a sticky service, or an unknown
        // action matches no branch and falls through to START_STICKY.
        when (intent?.action) {
            "START_RECORDING" -> {
                Log.d("BackgroundRecordingService", "开始创建前台通知")

                // The grant is checked before startForeground, so a denied permission ends the
                // request here instead of failing inside the foreground start.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.e(
                        "BackgroundRecordingService",
                        "RECORD_AUDIO permission is missing, stop foreground recording service"
                    )
                    // stopSelfResult stops the service only if startId is still the latest start
                    // request, and NOT_STICKY keeps the system from restarting it.
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                }

                // 创建跳转到应用的Intent
                val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)
                // Request code 0 with FLAG_UPDATE_CURRENT makes every start reuse one
                // PendingIntent and refresh its intent; FLAG_IMMUTABLE is required for
                // PendingIntents on Android 12 and later.
                val pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val notification = NotificationCompat.Builder(this, "recording_channel")
                    .setContentTitle("Snap Think")
                    .setContentText("正在后台录音...")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentIntent(pendingIntent) // 添加点击跳转
                    .setPriority(NotificationCompat.PRIORITY_LOW) // 降低通知优先级
                    .setOngoing(true) // 设置为持续通知
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .build()

                Log.d("BackgroundRecordingService", "通知对象已创建，准备调用startForeground")

                try {
                    // Id 1001 must be non-zero; a repeated START_RECORDING reuses it, which
                    // replaces the existing notification instead of adding a second one.
                    startForeground(1001, notification)
                    Log.d("BackgroundRecordingService", "startForeground调用完成，通知应该已显示")
                } catch (e: SecurityException) {
                    Log.e(
                        "BackgroundRecordingService",
                        "startForeground failed because microphone foreground service is not allowed",
                        e
                    )
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                } catch (e: IllegalStateException) {
                    Log.e(
                        "BackgroundRecordingService",
                        "startForeground failed because service start is not allowed",
                        e
                    )
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                }

                Log.d("BackgroundRecordingService", "Starting background recording")
            }

            "STOP_RECORDING" -> {
                // Unlike stopSelfResult, stopSelf stops the service no matter which start request
                // is the latest.
                stopSelf()
            }
        }

        // This is reached after a successful START_RECORDING, after STOP_RECORDING, and for null
        // or unknown actions.
        return START_STICKY
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
