/*
 * Exercises MainActivity's first-run PIN setup and the PIN gate in front of the admin panel,
 * typing on the PinPad through enterPin. With no stored PIN, the activity asks for a PIN twice,
 * then shows the recovery code before the panel. With a PIN stored, it shows a gate that counts
 * failures in UnlockState and logs each try under the panel's name. UnlockState is reset first
 * because its counts outlive each test.
 */
package com.britenor.lock

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.britenor.lock.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first run and the admin gate, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun reset() = resetUnlockState()

    @Test
    fun firstRunCreatesPinAndShowsRecoveryCode() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Criar senha").assertIsDisplayed()
        compose.enterPin("1234", "Continuar")
        compose.onNodeWithText("Repetir senha").assertIsDisplayed()
        compose.enterPin("4321", "Salvar")
        // A repeat that does not match throws away the first entry and starts setup again.
        compose.onNodeWithText("As senhas não conferem. Comece de novo.").assertIsDisplayed()
        compose.onNodeWithText("Criar senha").assertIsDisplayed()
        compose.enterPin("1234", "Continuar")
        compose.enterPin("1234", "Salvar")
        // The code on screen is the one masterCode returns.
        compose.onNodeWithText(prefs.masterCode()).assertIsDisplayed()
        compose.onNodeWithText("Anotei o código").performClick()
        // Confirming the code opens the panel, recognised by its Status text.
        compose.onNodeWithText("Status").assertIsDisplayed()
        // The saved PIN is the one typed twice.
        assertTrue(prefs.checkPin("1234"))
    }

    @Test
    fun gateCountsWrongPinsThenOpensPanel() {
        prefs.setPin("1234")
        ActivityScenario.launch(MainActivity::class.java)
        compose.enterPin("1111", "Entrar")
        // One failure leaves 4 tries, so the limit is five.
        compose.onNodeWithText("Senha incorreta. Restam 4 tentativa(s).").assertIsDisplayed()
        compose.enterPin("1234", "Entrar")
        compose.onNodeWithText("Status").assertIsDisplayed()
        // Entries are stored as prefix|name|result. With the prefix dropped, the log shows ERRO
        // then OK, in that order.
        assertEquals(listOf("painel do administrador|ERRO", "painel do administrador|OK"),
            prefs.attempts().map { it.substringAfter('|') })
    }

    @Test
    fun fifthWrongPinLocksTheGate() {
        prefs.setPin("1234")
        ActivityScenario.launch(MainActivity::class.java)
        repeat(5) { compose.enterPin("1111", "Entrar") }
        compose.onNodeWithText("Muitas tentativas. Aguarde 30 s.").assertIsDisplayed()
        // During the lockout, the right PIN is refused.
        compose.enterPin("1234", "Entrar")
        compose.onNodeWithText("Aguarde 30 s antes de tentar de novo").assertIsDisplayed()
        // The refused try during the lockout is not logged, so only the five failures remain.
        assertEquals(5, prefs.attempts().size)
    }
}
