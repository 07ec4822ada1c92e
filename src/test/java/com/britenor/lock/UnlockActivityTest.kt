/*
 * Drives UnlockActivity opened for one installed app, checking the PIN, recovery-code and
 * biometric paths. Setup resets UnlockState, installs the target app and stores a PIN. open
 * launches the screen with the package as an extra and waits until the app's label appears.
 * Success shows as the activity finishing, the package unlocked and OK logged. Failures are
 * counted in UnlockState and logged as ERRO, and wrong recovery codes count toward the same
 * five-try lockout as wrong PINs.
 */
package com.britenor.lock

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.britenor.lock.data.UnlockState
import com.britenor.lock.ui.UnlockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The unlock screen that the lock watch opens for a blocked app. */
@RunWith(RobolectricTestRunner::class)
class UnlockActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: UnlockActivity
    /**
     * open keeps the current scenario here so it can close it before relaunching; activity is
     * reassigned on each launch.
     */
    private var scenario: ActivityScenario<UnlockActivity>? = null

    @Before
    fun setUp() {
        resetUnlockState()
        installApp("com.example.bank", "Banco")
        prefs.setPin("1234")
    }

    private fun open() {
        val intent = Intent(app, UnlockActivity::class.java).putExtra(UnlockActivity.EXTRA_PACKAGE, "com.example.bank")
        // Closes the previous screen so each open starts with a single, fresh screen that rereads
        // the settings.
        scenario?.close()
        scenario = ActivityScenario.launch<UnlockActivity>(intent).onActivity { activity = it }
        // The header shows the target app's label, taken from the installed package.
        compose.onNodeWithText("Banco").assertIsDisplayed()
    }

    @Test
    fun rightPinUnlocksAndWrongOneIsCountedAndLogged() {
        open()
        compose.enterPin("1111", "Desbloquear")
        compose.onNodeWithText("Senha incorreta. Restam 4 tentativa(s).").assertIsDisplayed()
        // The failure is logged under the target package.
        assertTrue(prefs.attempts().last().endsWith("|com.example.bank|ERRO"))
        compose.enterPin("1234", "Desbloquear")
        assertTrue(activity.isFinishing)
        // The right PIN finishes the screen and unlocks the package even with no grace.
        assertTrue(UnlockState.isUnlocked("com.example.bank", 0))
        assertTrue(prefs.attempts().last().endsWith("|com.example.bank|OK"))
    }

    @Test
    fun recoveryCodeUnlocksAndWrongOnesCountTowardsLockout() {
        open()
        compose.onNodeWithText("Esqueci a senha").performClick()
        // The code field is found by its Código text and its content is replaced directly.
        compose.onNodeWithText("Código").performTextReplacement("WRONG")
        compose.onNodeWithText("Liberar").performClick()
        compose.onNodeWithText("Código de recuperação inválido").assertIsDisplayed()
        // A wrong code keeps the screen open.
        assertFalse(activity.isFinishing)
        assertTrue(prefs.attempts().last().endsWith("|com.example.bank|ERRO"))

        // Wrong codes count towards the lockout, and while it runs even the right code is refused.
        repeat(4) { compose.enterPin("1111", "Desbloquear") }
        // One wrong code plus four wrong PINs make five failures, which starts the 30 s lockout.
        compose.onNodeWithText("Muitas tentativas. Aguarde 30 s.").assertIsDisplayed()
        assertEquals(30, UnlockState.lockoutSecondsLeft())
        compose.onNodeWithText("Esqueci a senha").performClick()
        compose.onNodeWithText("Código").performTextReplacement(prefs.masterCode())
        compose.onNodeWithText("Liberar").performClick()
        // During the lockout, even the right code is refused.
        compose.onNodeWithText("Aguarde 30 s antes de tentar de novo").assertIsDisplayed()
        assertFalse(activity.isFinishing)
        // Clears the lockout partway through so the right code can be tried on the same screen.
        resetUnlockState()

        compose.onNodeWithText("Esqueci a senha").performClick()
        // Lower case is accepted, because the code check ignores case.
        compose.onNodeWithText("Código").performTextReplacement(prefs.masterCode().lowercase())
        compose.onNodeWithText("Liberar").performClick()
        assertTrue(activity.isFinishing)
        assertTrue(UnlockState.isUnlocked("com.example.bank", 0))
    }

    @Test
    fun biometricButtonOnlyWhenEnabledAndSupported() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        open()
        // Biometrics are available but the preference is off, so no button appears.
        compose.onNodeWithText("Usar biometria").assertDoesNotExist()

        prefs.biometricEnabled = true
        biometrics.setCanAuthenticate(false)
        open()
        // The preference is on but biometrics are unsupported, so there is still no button.
        compose.onNodeWithText("Usar biometria").assertDoesNotExist()

        biometrics.setCanAuthenticate(true)
        open()
        // The button shows only when both conditions hold.
        compose.onNodeWithText("Usar biometria").assertIsDisplayed()
    }
}
