/*
 * Runs LockWatchService under Robolectric and feeds it foreground events through the shadow
 * UsageStatsManager, checking which package the unlock screen is opened for. Setup marks one
 * package PROTECTED, asks the service's start helper to start it, and builds the service from the
 * intent that helper sent. Each toFront call adds one resume event, lets the main looper run, and
 * reads the next started activity. The tests chain these calls, so their order matters: leaving a
 * blocked app relocks it unless grace or the protection switch says otherwise.
 */
package com.britenor.lock

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import com.britenor.lock.data.AppState
import com.britenor.lock.data.UnlockState
import com.britenor.lock.service.LockWatchService
import com.britenor.lock.ui.UnlockActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock watch opens the unlock screen for a blocked app that comes to the front. */
@RunWith(RobolectricTestRunner::class)
class LockWatchServiceTest {
    @Before
    fun startService() {
        resetUnlockState()
        prefs.setState("blocked.app", AppState.PROTECTED)
        LockWatchService.start(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(LockWatchService::class.java.name, intent.component?.className)
        // Builds the service from the exact intent start sent, then delivers a start command as
        // the system would.
        Robolectric.buildService(LockWatchService::class.java, intent).create().startCommand(0, 1)
    }

    /** Brings [pkg] to the front and returns the package that the unlock screen was opened for. */
    private fun toFront(pkg: String): String? {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // The service reads the events from its last reading up to now: keep this one inside both.
        Thread.sleep(2)
        usage.addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        Thread.sleep(2)
        // Moves the main looper one second ahead so any work the service scheduled runs and reads
        // the new event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // No started activity means the unlock screen was not opened for this change.
        val started: Intent = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(UnlockActivity::class.java.name, started.component?.className)
        return started.getStringExtra(UnlockActivity.EXTRA_PACKAGE)
    }

    @Test
    fun blockedAppIsLockedUntilUnlockedAndRelockedWhenItLeaves() {
        assertEquals("blocked.app", toFront("blocked.app"))
        // A package that is not blocked opens nothing.
        assertNull(toFront("free.app"))
        UnlockState.unlock("blocked.app")
        // While it is unlocked, the blocked app stays open.
        assertNull(toFront("blocked.app"))
        assertNull(toFront(app.packageName))
        // Bringing this app's own package to the front counts as leaving; with no grace the unlock
        // ends, so the next return locks again.
        assertEquals("blocked.app", toFront("blocked.app"))
    }

    @Test
    fun graceOrProtectionOffLeavesTheAppOpen() {
        prefs.graceMillis = 60_000
        UnlockState.unlock("blocked.app")
        toFront("free.app")
        // With a 60 s grace, switching away and back inside that time keeps the unlock.
        assertNull(toFront("blocked.app"))
        UnlockState.relockAll()
        prefs.protectionEnabled = false
        toFront("free.app")
        // With protection off, even a relocked blocked app opens freely.
        assertNull(toFront("blocked.app"))
    }
}
