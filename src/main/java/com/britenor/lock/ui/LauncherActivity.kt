/*
 * Shows a grid of apps that the user can tap to open. The activity starts LockWatchService, takes
 * over Back, and gives LauncherScreen its prefs, a refresh key and callbacks for opening an app,
 * going back and opening the admin panel. LauncherScreen loads InstalledApps.launchable with
 * prefs.hiddenPackages off the main thread. It reloads that list whenever resumeTick rises in
 * onResume. A header row shows a clock refreshed every 20 seconds next to the panel and close
 * buttons, and each LauncherTile passes its package name back to openApp.
 */
package com.britenor.lock.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentActivity
import com.britenor.lock.data.LockPrefs
import com.britenor.lock.service.LockWatchService
import com.britenor.lock.util.AppEntry
import com.britenor.lock.util.InstalledApps
import com.britenor.lock.util.Permissions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class LauncherActivity : FragmentActivity() {
    /**
     * This is lazy so LockPrefs receives the activity as its Context only on first use, after the
     * activity is attached.
     */
    private val prefs by lazy { LockPrefs(this) }
    /**
     * This is Compose state passed down as refreshKey, so each increment in onResume restarts the
     * app-list loader in LauncherScreen.
     */
    private var resumeTick by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation of this activity, not only on first launch.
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
                    // onBack goes through the dispatcher rather than calling finish, so the Close
                    // button follows the same default-home rule as the system Back gesture.
                    LauncherScreen(
                        prefs = prefs,
                        refreshKey = resumeTick,
                        onOpenApp = ::openApp,
                        onBack = { onBackPressedDispatcher.onBackPressed() },
                        onOpenPanel = {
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

    /**
     * The method returns silently when getLaunchIntentForPackage gives null, which happens for a
     * package with no launchable activity. NEW_TASK starts the app in its own task instead of on
     * top of the launcher's.
     */
    fun openApp(packageName: String) {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}

/** Grade de apps: toque abre o app. */
@Composable
private fun LauncherScreen(
    prefs: LockPrefs, refreshKey: Int,
    onOpenApp: (String) -> Unit, onBack: () -> Unit, onOpenPanel: () -> Unit,
) {
    val context = LocalContext.current
    // The list starts empty, so the grid is blank until the first load finishes. The query runs on
    // Dispatchers.IO and restarts each time refreshKey changes, so changes to hiddenPackages made
    // while away show up on return.
    val apps by produceState(emptyList<AppEntry>(), refreshKey) {
        value = withContext(Dispatchers.IO) { InstalledApps.launchable(context, prefs.hiddenPackages) }
    }
    // With no keys, this loop lives as long as the screen is composed and is cancelled with it.
    // Because it updates every 20 s, the minute shown can trail the real one by up to 20 s.
    val clock by produceState(now()) {
        while (true) { value = now(); delay(20_000) }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(18.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CmxLogo(compact = true)
            // weight(1f) lets the label take all leftover width, which pushes the clock and both
            // buttons to the right edge.
            Text("LOCK", Modifier.padding(start = 6.dp).weight(1f),
                color = CmxBrand.Orange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(clock, style = MaterialTheme.typography.bodyMedium, color = CmxBrand.Muted)
            // This opens MainActivity, which asks for the PIN on its own before showing the admin
            // screen.
            IconButton(onClick = onOpenPanel, content = ComposableSingletonsLauncherActivityKt.adminPanelIcon)
            IconButton(onClick = onBack) {
                Icon(Icons.Default.Close, contentDescription = "Voltar", tint = CmxBrand.Muted)
            }
        }
        Spacer(Modifier.height(4.dp))

        // Adaptive fits as many columns of at least 88 dp as the width allows. For example, a 360
        // dp screen leaves 328 dp after padding, and (328 + 8) / (88 + 8) = 3.5 gives 3 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 88.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Package names as keys keep each tile tied to its app across reloads. Lazy-grid keys
            // must be unique, so a package may appear only once in the list.
            items(apps, key = { it.packageName }) { app ->
                LauncherTile(
                    entry = app,
                    onClick = { onOpenApp(app.packageName) },
                )
            }
        }
    }
}

@Composable
private fun LauncherTile(entry: AppEntry, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An app without an icon skips the image, but the spacer and label still render. The
        // drawable is rasterized at 144 by 144 px on each composition and drawn at 52 dp.
        entry.icon?.let { icon ->
            Image(
                bitmap = icon.toBitmap(144, 144).asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(52.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        // Setting both minLines and maxLines to 2 gives every label the same height, so rows line
        // up whether a name is short or ellipsized.
        Text(
            text = entry.label,
            color = CmxBrand.White,
            fontSize = 12.sp,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The output shows the abbreviated weekday, day/month and 24-hour time in the device locale. A new
 * formatter is created on every call.
 */
private fun now() = SimpleDateFormat("EEE dd/MM  HH:mm", Locale.getDefault()).format(Date())
