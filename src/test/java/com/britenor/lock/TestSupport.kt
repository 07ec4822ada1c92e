/*
 * Shared helpers for the Robolectric tests: the application context, a fresh LockPrefs on it, a
 * reset for the UnlockState singleton, typing on the PinPad and waiting for lists that load in the
 * background in Compose, and installing fake launchable apps into the shadow package manager.
 */
package com.britenor.lock

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.britenor.lock.data.LockPrefs
import com.britenor.lock.data.UnlockState
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * Each access builds a new LockPrefs on the same application, so tests read what the screens
 * wrote.
 */
val prefs: LockPrefs get() = LockPrefs(app)

/** UnlockState lives for the whole JVM: each test starts with nothing unlocked and no lockout. */
fun resetUnlockState() {
    // Unlocking clears the failure lockout, as DataRulesTest shows. relockAll then drops every
    // unlock, including this empty-package one.
    UnlockState.unlock("")
    UnlockState.relockAll()
}

/** Types [pin] on the PinPad and presses its button, labelled [confirm]. */
fun ComposeTestRule.enterPin(pin: String, confirm: String) {
    // Each digit is its own button, found by its text.
    pin.forEach { onNodeWithText(it.toString()).performClick() }
    onNodeWithText(confirm).performClick()
    // Lets the screen settle on the result before the caller asserts.
    waitForIdle()
}

/** Waits for [text], which a list loaded off the main thread shows. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Installs an app with a launcher entry, as the device's package manager would list it. */
fun installApp(pkg: String, label: String, category: String = Intent.CATEGORY_LAUNCHER, flags: Int = 0) {
    val pm = shadowOf(app.packageManager)
    val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
    pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
    val activity = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(activity)
    // An ACTION_MAIN filter with the given category, LAUNCHER by default, makes the activity show
    // up in launcher queries.
    pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
}
