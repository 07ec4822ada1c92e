package com.britenor.lock.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.britenor.lock.data.LockPrefs
import com.britenor.lock.service.LockWatchService
import com.britenor.lock.util.Permissions

class LauncherActivity : FragmentActivity() {
    private val prefs by lazy { LockPrefs(this) }
    /**
     * Passed to LauncherScreen; bumping it on each resume changes the value it receives, forcing
     * recomposition when the launcher returns to the foreground.
     */
    private var resumeTick by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LockWatchService.start(this)
        // Back only closes the launcher while it isn't the default home app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!Permissions.isDefaultHome(this@LauncherActivity)) finish()
            }
        })
        setContent {
            CmxLockTheme {
                Surface(Modifier.fillMaxSize()) {
                    LauncherScreen(
                        prefs = prefs,
                        resumeTick = resumeTick,
                        onOpenApp = ::openApp,
                        onLongPress = {
                            startActivity(Intent(this, MainActivity::class.java))
                        },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumeTick++
    }

    fun openApp(packageName: String) {
        // Packages without a launch intent are silently ignored.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // NEW_TASK starts the app in its own task instead of stacking it on the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
