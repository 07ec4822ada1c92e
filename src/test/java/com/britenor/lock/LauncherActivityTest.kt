/*
 * Drives LauncherActivity through Compose and Robolectric shadows: the app grid, the lock watch it
 * starts, the admin panel button and the back button. Apps are installed into the shadow package
 * manager and hidden through LockPrefs before launch. Started services and activities are read
 * from the application shadow in the order they were started. Back is checked twice on the same
 * activity: first while it is the default home, then after another home activity is registered.
 */
package com.britenor.lock

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.britenor.lock.data.AppState
import com.britenor.lock.service.LockWatchService
import com.britenor.lock.ui.LauncherActivity
import com.britenor.lock.ui.MainActivity
import com.britenor.lock.util.Permissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home launcher. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    /**
     * The rule starts no activity; each test launches its own with ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun gridShowsVisibleAppsAndOpensThemAndThePanel() {
        installApp("com.example.alpha", "Alpha")
        installApp("com.example.beta", "Beta")
        // Beta is installed but marked HIDDEN, so the grid must leave it out.
        prefs.setState("com.example.beta", AppState.HIDDEN)
        ActivityScenario.launch(LauncherActivity::class.java)
        val started = shadowOf(app)
        // Opening the home screen starts LockWatchService before anything else is started.
        assertEquals(LockWatchService::class.java.name, started.nextStartedService.component?.className)

        // The grid loads its list off the main thread, so the test waits for it before clicking.
        compose.waitForText("Alpha")
        compose.onNodeWithText("Alpha").performClick()
        // Tapping a tile launches that app's package.
        assertEquals("com.example.alpha", started.nextStartedActivity.component?.packageName)
        compose.onNodeWithText("Beta").assertDoesNotExist()
        compose.onNodeWithText("CMX Lock").assertDoesNotExist()

        compose.onNodeWithContentDescription("Painel do administrador").performClick()
        // The panel button, found by its content description, opens MainActivity.
        assertEquals(MainActivity::class.java.name, started.nextStartedActivity.component?.className)
    }

    @Test
    fun backLeavesOnlyWhenNotTheDefaultHome() {
        lateinit var launcher: LauncherActivity
        ActivityScenario.launch(LauncherActivity::class.java).onActivity { launcher = it }
        // Robolectric resolves the home intent to this app at first, so back is swallowed and the
        // launcher keeps running.
        assertTrue(Permissions.isDefaultHome(app))
        compose.onNodeWithContentDescription("Voltar").performClick()
        assertFalse(launcher.isFinishing)

        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val other = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.home" } }
        // Registering another package's home activity makes isDefaultHome false, and after that
        // back finishes the launcher.
        shadowOf(app.packageManager).addResolveInfoForIntent(home, other)
        assertFalse(Permissions.isDefaultHome(app))
        compose.onNodeWithContentDescription("Voltar").performClick()
        assertTrue(launcher.isFinishing)
    }
}
