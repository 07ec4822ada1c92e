/*
 * Protects the admin panel with a PIN by choosing one of four screens from pinSet, authenticated
 * and changing: first-run setup, the PIN gate, PIN change, or AdminScreen. authenticated lives on
 * the activity and is cleared in onStop, while pinSet and changing are remembered in composition.
 * Setup and change both collect the new PIN twice through PinPad and save it with prefs.setPin,
 * and setup then shows prefs.masterCode(). The gate checks prefs.checkPin, logs each decided try
 * under PANEL, and asks UnlockState how long any lockout lasts.
 */
package com.britenor.lock.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.britenor.lock.data.LockPrefs
import com.britenor.lock.data.UnlockState
import com.britenor.lock.service.LockWatchService

class MainActivity : FragmentActivity() {
    /**
     * This is lazy so LockPrefs gets the activity as Context only on first use, after the activity
     * is attached.
     */
    private val prefs by lazy { LockPrefs(this) }
    /**
     * This is handed to AdminScreen and changes on every onResume.
     */
    private var resumeTick by mutableIntStateOf(0)
    /**
     * It is kept on the activity rather than in composition so onStop can clear it. It starts
     * false, so each new activity instance opens at the gate, or at setup if no PIN exists.
     */
    private var authenticated by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LockWatchService.start(this)
        setContent {
            CmxLockTheme {
                Surface(Modifier.fillMaxSize()) {
                    // This is read from prefs once when first composed, and only SetupScreen's
                    // onDone changes it afterwards.
                    var pinSet by remember { mutableStateOf(prefs.hasPin()) }
                    var changing by remember { mutableStateOf(false) }
                    when {
                        // Setup's onDone also sets authenticated, so a first-time user goes
                        // straight to AdminScreen without passing the gate.
                        !pinSet -> SetupScreen(
                            prefs = prefs,
                            onDone = { pinSet = true; authenticated = true },
                        )
                        // The gate is checked before changing. If onStop clears authenticated in
                        // the middle of a PIN change, the gate shows first. After a correct PIN,
                        // ChangePinScreen reopens at its first step, because its remembered state
                        // was dropped when it left composition.
                        !authenticated -> GateScreen(
                            prefs = prefs,
                            onDone = { authenticated = true },
                        )
                        // onDone clears only changing, and authenticated stays true, so control
                        // falls back to AdminScreen.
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
        resumeTick++
    }

    override fun onStop() {
        super.onStop()
        // Re-gate whenever the admin UI leaves the foreground.
        authenticated = false
    }
}

/** Rótulo registrado no histórico de tentativas de acesso ao painel. */
private const val PANEL = "painel do administrador"

@Composable
fun SetupScreen(prefs: LockPrefs, onDone: () -> Unit) {
    // This holds the first entry of the pair, and null means the next submit is the first entry.
    var first by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Código de recuperação mostrado antes de sair.
    var showCode by remember { mutableStateOf<String?>(null) }

    // Once a PIN is saved, the recovery code replaces the pad. onDone runs only from its button,
    // and return stops the pad from composing in the same pass.
    showCode?.let { code ->
        MasterCodeScreen(code, onDone)
        return
    }

    BrandedScreen {
        PinPad(
            title = if (first == null) "Criar senha" else "Repetir senha",
            subtitle = if (first == null) {
                "De 4 a 8 dígitos, pedida ao abrir os aplicativos protegidos"
            } else {
                "Digite a mesma senha novamente"
            },
            error = error,
            confirmLabel = if (first == null) "Continuar" else "Salvar",
            ready = true,
            onSubmit = { pin ->
                error = null
                val f = first
                if (f == null) {
                    // The first submit only stores the entry and switches the title and button
                    // text. For example, 1234 then 1234 saves the PIN, while 1234 then 1243 clears
                    // first and restarts.
                    first = pin
                } else if (f == pin) {
                    // The PIN is stored before the code appears, so prefs.hasPin() is already true
                    // while MasterCodeScreen is showing.
                    prefs.setPin(pin)
                    showCode = prefs.masterCode()
                } else {
                    first = null
                    error = "As senhas não conferem. Comece de novo."
                }
            },
        )
    }
}

/** Exibido logo após criar a senha. */
@Composable
private fun MasterCodeScreen(code: String, onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CmxWordmark()
        Spacer(Modifier.height(32.dp))
        Text("Senha definida", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Guarde o código de recuperação abaixo. Ele libera qualquer " +
                "aplicativo se a senha for esquecida.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = code,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(28.dp))
        Button(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) { Text("Anotei o código") }
    }
}

/** Pede a senha antes de abrir o painel do administrador. */
@Composable
fun GateScreen(prefs: LockPrefs, onDone: () -> Unit) {
    var error by remember { mutableStateOf<String?>(null) }
    // This counter is remembered in composition, so it restarts at zero whenever the gate leaves
    // composition. The lockout wait itself is read from UnlockState, not from this screen.
    var attempts by remember { mutableIntStateOf(0) }

    BrandedScreen {
        PinPad(
            title = "Painel do administrador",
            subtitle = "Informe a senha para configurar",
            error = error,
            confirmLabel = "Entrar",
            ready = true,
            onSubmit = { pin ->
                val wait = UnlockState.lockoutSecondsLeft()
                when {
                    // The lockout check runs before checkPin, so even a correct PIN is refused and
                    // nothing is logged while the wait lasts.
                    wait > 0 -> error = "Aguarde ${wait} s antes de tentar de novo"
                    prefs.checkPin(pin) -> {
                        prefs.logAttempt(PANEL, success = true)
                        onDone()
                    }
                    else -> {
                        attempts += 1
                        prefs.logAttempt(PANEL, success = false)
                        // The running count goes to registerFailure. Whether that started a
                        // lockout is read back right away through lockoutSecondsLeft to choose the
                        // message.
                        UnlockState.registerFailure(attempts)
                        // Otherwise the remaining count is FAILURES_BEFORE_LOCKOUT minus attempts.
                        // For example, with a limit of 5, the second miss reports 3 left.
                        error = if (UnlockState.lockoutSecondsLeft() > 0) {
                            "Muitas tentativas. Aguarde 30 s."
                        } else {
                            "Senha incorreta. Restam ${UnlockState.FAILURES_BEFORE_LOCKOUT - attempts} tentativa(s)."
                        }
                    }
                }
            },
        )
    }
}

@Composable
fun ChangePinScreen(prefs: LockPrefs, onDone: () -> Unit) {
    // verified guards the current-PIN step, after which newPin holds the first entry of the new
    // PIN.
    var verified by remember { mutableStateOf(false) }
    var newPin by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    BrandedScreen {
        PinPad(
            title = when {
                !verified -> "Senha atual"
                newPin == null -> "Nova senha"
                else -> "Repetir a nova senha"
            },
            subtitle = null,
            error = error,
            confirmLabel = "Continuar",
            ready = true,
            onSubmit = { entry ->
                error = null
                if (!verified) {
                    // A wrong current PIN only sets the error, and this step repeats until
                    // checkPin passes.
                    if (prefs.checkPin(entry)) verified = true else error = "Senha incorreta"
                } else {
                    val f = newPin
                    if (f == null) newPin = entry
                    else if (f == entry) {
                        // The PIN is saved before onDone, which in MainActivity clears changing
                        // and returns to AdminScreen.
                        prefs.setPin(entry)
                        onDone()
                    } else {
                        // A mismatch clears only newPin and keeps verified, so the user types the
                        // new PIN twice again without re-entering the current one.
                        newPin = null
                        error = "As senhas não conferem"
                    }
                }
            },
        )
    }
}
