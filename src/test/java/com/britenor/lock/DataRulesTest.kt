/*
 * Checks the storage and unlock rules the screens rely on, calling LockPrefs and the UnlockState
 * singleton directly under Robolectric. Each use of prefs builds a fresh LockPrefs, but
 * UnlockState is process-wide, so every test starts by clearing its unlocks and lockout. The tests
 * cover app states, PIN and recovery-code checks, the capped attempt log, unlock with grace, and
 * the lockout after five failures.
 */
package com.britenor.lock

import com.britenor.lock.data.AppState
import com.britenor.lock.data.UnlockState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules in data/ that the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * UnlockState keeps unlocks and the failure lockout across tests in the same JVM, so it is
     * cleared before each one.
     */
    @Before fun reset() = resetUnlockState()

    @Test
    fun hiddenStaysInsideBlocked() {
        val p = prefs
        p.setState("a", AppState.HIDDEN)
        assertEquals(AppState.HIDDEN, p.stateOf("a"))
        // A hidden app also counts as blocked, so hiding never leaves an app unlocked.
        assertTrue(p.isBlocked("a"))
        p.setState("a", AppState.PROTECTED)
        assertEquals(AppState.PROTECTED, p.stateOf("a"))
        // Moving from HIDDEN to PROTECTED drops the hidden mark.
        assertFalse(p.isHidden("a"))
        p.setState("a", AppState.FREE)
        assertEquals(AppState.FREE, p.stateOf("a"))
        // FREE leaves the package in neither set, so no entry from an earlier state remains.
        assertTrue(p.blockedPackages.isEmpty() && p.hiddenPackages.isEmpty())
    }

    @Test
    fun pinChecksFailWithoutPinOrWithEmptyEntry() {
        val p = prefs
        // With no PIN stored, every check fails, even for a plausible entry.
        assertFalse(p.checkPin("1234"))
        // An empty PIN is refused with IllegalArgumentException instead of being stored.
        assertThrows(IllegalArgumentException::class.java) { p.setPin("") }
        p.setPin("1234")
        assertFalse(p.checkPin(""))
        // A longer entry that starts with the PIN still fails, so the whole entry must match.
        assertFalse(p.checkPin("12345"))
        assertTrue(p.checkPin("1234"))
    }

    @Test
    fun recoveryCodeIgnoresSpacesAndCase() {
        val code = prefs.masterCode()
        // Two separate LockPrefs return the same code, so it stays fixed once it exists.
        assertEquals(code, prefs.masterCode())
        assertTrue(prefs.checkMasterCode("  ${code.lowercase()} "))
        // Dropping one character fails, so a partial code is not enough.
        assertFalse(prefs.checkMasterCode(code.drop(1)))
    }

    @Test
    fun attemptLogKeepsNewestHundred() {
        val p = prefs
        // Logs app0 to app100: even indexes as OK, odd ones as ERRO.
        repeat(101) { p.logAttempt("app$it", it % 2 == 0) }
        val log = p.attempts()
        assertEquals(100, log.size)
        // app0 is dropped as the oldest, so the first entry is app1, which is odd and so ERRO, and
        // the last is app100, which is even and so OK.
        assertTrue(log.first().endsWith("|app1|ERRO"))
        assertTrue(log.last().endsWith("|app100|OK"))
        p.clearAttempts()
        assertTrue(p.attempts().isEmpty())
    }

    @Test
    fun unlockLastsUntilRelockOrGraceEnds() {
        UnlockState.unlock("a")
        assertTrue(UnlockState.isUnlocked("a", 0))
        UnlockState.relock("a", 60_000)
        // Asked with a 60 s grace right after the relock, the app still counts as unlocked.
        assertTrue(UnlockState.isUnlocked("a", 60_000))
        Thread.sleep(5)
        // The sleep lets more than 1 ms pass since the relock, so a 1 ms grace has already run
        // out.
        assertFalse(UnlockState.isUnlocked("a", 1))
        UnlockState.relock("a", 0)
        assertFalse(UnlockState.isUnlocked("a", 0))
        UnlockState.unlock("b")
        // relockAll ends every unlock, even when a long grace is asked for.
        UnlockState.relockAll()
        assertFalse(UnlockState.isUnlocked("b", 60_000))
    }

    @Test
    fun fifthFailureLocksOutForThirtySeconds() {
        UnlockState.registerFailure(4)
        // Four failures are still below the limit.
        assertEquals(0, UnlockState.lockoutSecondsLeft())
        UnlockState.registerFailure(5)
        assertEquals(30, UnlockState.lockoutSecondsLeft())
        UnlockState.unlock("a")
        // A successful unlock clears the lockout at once.
        assertEquals(0, UnlockState.lockoutSecondsLeft())
    }
}
