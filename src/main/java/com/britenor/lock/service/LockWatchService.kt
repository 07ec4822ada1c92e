package com.britenor.lock.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.britenor.lock.data.LockPrefs
import com.britenor.lock.data.UnlockState
import com.britenor.lock.ui.UnlockActivity

/**
 * Vigia qual app está na frente (eventos do UsageStatsManager) e abre a tela de
 * desbloqueio quando um app bloqueado aparece sem estar liberado.
 */
class LockWatchService : Service() {

    private val prefs by lazy { LockPrefs(this) }
    private val handler = Handler(Looper.getMainLooper())
    private var foreground: String? = null
    private var checkedUntil = 0L

    private val poll = object : Runnable {
        override fun run() {
            checkForeground()
            handler.postDelayed(this, POLL_MILLIS)
        }
    }

    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            UnlockState.relockAll()
            foreground = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Proteção", NotificationManager.IMPORTANCE_MIN),
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("CMX Lock")
            .setContentText("Proteção ativa")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        ContextCompat.registerReceiver(
            this, screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        handler.post(poll)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        unregisterReceiver(screenOff)
        super.onDestroy()
    }

    /** Lê os eventos desde a última leitura e trata cada app que veio para a frente. */
    private fun checkForeground() {
        val usage = getSystemService(UsageStatsManager::class.java) ?: return
        val now = System.currentTimeMillis()
        val events = usage.queryEvents(if (checkedUntil > 0) checkedUntil else now - LOOKBACK_MILLIS, now)
        checkedUntil = now
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) onForeground(event.packageName)
        }
    }

    private fun onForeground(pkg: String) {
        if (pkg == foreground) return
        val grace = prefs.graceMillis
        // O app que saiu da frente volta a ser trancado.
        foreground?.let { UnlockState.relock(it, grace) }
        foreground = pkg
        if (pkg == packageName || !prefs.protectionEnabled || !prefs.isBlocked(pkg)) return
        if (UnlockState.isUnlocked(pkg, grace)) return
        startActivity(
            Intent(this, UnlockActivity::class.java)
                .putExtra(UnlockActivity.EXTRA_PACKAGE, pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    companion object {
        private const val CHANNEL = "lock_watch"
        private const val NOTIFICATION_ID = 1
        private const val POLL_MILLIS = 500L
        private const val LOOKBACK_MILLIS = 10_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LockWatchService::class.java))
        }
    }
}
