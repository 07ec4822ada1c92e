package com.britenor.lock.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.britenor.lock.data.LockPrefs
import com.britenor.lock.service.LockWatchService

class MainActivity : FragmentActivity() {
    private val prefs by lazy { LockPrefs(this) }
    private var resumeTick by mutableIntStateOf(0)
    /**
     * Kept on the activity rather than in remember so onStop can reset it from outside
     * composition.
     */
    private var authenticated by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LockWatchService.start(this)
        setContent {
            CmxLockTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Read from prefs once; afterwards only SetupScreen's onDone flips it.
                    var pinSet by remember { mutableStateOf(prefs.hasPin()) }
                    var changing by remember { mutableStateOf(false) }
                    when {
                        !pinSet -> SetupScreen(
                            prefs = prefs,
                            onDone = { pinSet = true; authenticated = true },
                        )
                        !authenticated -> GateScreen(
                            prefs = prefs,
                            onUnlock = { authenticated = true },
                        )
                        changing -> ChangePinScreen(
                            prefs = prefs,
                            onDone = { changing = false },
                        )
                        else -> AdminScreen(
                            prefs = prefs,
                            resumeTick = resumeTick,
                            onChangePin = { changing = true },
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Bumped on each resume so AdminScreen recomposes with fresh state.
        resumeTick++
    }

    override fun onStop() {
        super.onStop()
        // Re-gate whenever the admin UI leaves the foreground.
        authenticated = false
    }
}
