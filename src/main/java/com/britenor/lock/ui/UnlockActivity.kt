/*
 * Shows a lock screen over a protected app and finishes after a correct PIN, a biometric match or
 * the recovery code. The activity reads the target package from its intent and hands it to
 * UnlockScreen with two callbacks: unlocked, which marks the package open in UnlockState, logs
 * success and finishes, and showBiometricPrompt. UnlockScreen checks the PIN and the recovery code
 * through LockPrefs. Before every check it asks UnlockState whether a lockout is active, and it
 * reports each failure with a running count. Pressing back sends the user to the home screen
 * instead.
 */
package com.britenor.lock.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentActivity
import com.britenor.lock.data.LockPrefs
import com.britenor.lock.data.UnlockState

/**
 * Aberta pelo LockWatchService por cima de um app bloqueado; só sai dela para o app
 * depois de desbloqueá-lo.
 */
class UnlockActivity : FragmentActivity() {
    /**
     * Created on first access, once the activity exists as a context, rather than at construction.
     */
    private val prefs by lazy { LockPrefs(this) }
    /**
     * Held as Compose state so that a change made in onNewIntent recomposes the screen. It is
     * empty when the intent carries no package extra.
     */
    private var target by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string rather than null.
        target = intent.getStringExtra(EXTRA_PACKAGE).orEmpty()
        // Sair sem desbloquear leva à tela inicial, não ao app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // This callback consumes back entirely, so the default back behaviour never runs and
            // back cannot pop straight to the protected app. Finishing here does not call
            // unlocked, so the package stays locked.
            override fun handleOnBackPressed() {
                startActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                finish()
            }
        })
        setContent {
            CmxLockTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Keyed on the package, so a new target starts with a fresh screen.
                    key(target) {
                        // Method references pass the activity's own handlers, so both success
                        // paths read the current target field when they run, not a copy captured
                        // at composition.
                        UnlockScreen(target, prefs, onUnlocked = ::unlocked, onBiometric = ::showBiometricPrompt)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the target when this instance receives a new intent. The key on target then
        // throws away the old screen's error and attempt count.
        target = intent.getStringExtra(EXTRA_PACKAGE).orEmpty()
    }

    /**
     * PIN, recovery-code and biometric success all end here. The current target is marked open and
     * a successful attempt is logged before the screen closes.
     */
    private fun unlocked() {
        UnlockState.unlock(target)
        prefs.logAttempt(target, true)
        finish()
    }

    private fun showBiometricPrompt() {
        // Only success is overridden. Errors, cancellation and unrecognised biometrics fall to the
        // callback's empty defaults, so the user stays on the PIN pad.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = unlocked()
        }
        // The main-thread executor makes unlocked, and its finish, run on the UI thread. A
        // negative button text is required because device credential is not among the allowed
        // authenticators.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("CMX Lock")
                .setNegativeButtonText("Cancelar")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build(),
        )
    }

    companion object {
        const val EXTRA_PACKAGE = "com.britenor.lock.extra.PACKAGE"

        /**
         * True only when a weak-class biometric can authenticate right now. Any other status, such
         * as no hardware or nothing enrolled, yields false.
         */
        fun canUseBiometrics(context: Context): Boolean =
            BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
    }
}

/**
 * Tela de desbloqueio de um app protegido: aceita PIN, biometria (se habilitada)
 * ou o código de recuperação.
 */
@Composable
fun UnlockScreen(
    targetPackage: String,
    prefs: LockPrefs,
    onUnlocked: () -> Unit,
    onBiometric: () -> Unit,
) {
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    // Failure count for this screen, shared by the PIN and the recovery code. It resets when the
    // key on the target changes.
    var attempts by remember { mutableIntStateOf(0) }
    var showMasterDialog by remember { mutableStateOf(false) }

    // Label and icon are looked up once per package. Any failure, such as an unknown package,
    // yields null, which hides the icon and uses the generic title.
    val app = remember(targetPackage) {
        runCatching {
            val pm = context.packageManager
            val ai = pm.getApplicationInfo(targetPackage, 0)
            pm.getApplicationLabel(ai).toString() to pm.getApplicationIcon(ai)
        }.getOrNull()
    }

    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        CmxWordmark(compact = true)
        Spacer(Modifier.height(10.dp))
        // The icon is rasterised at 144 by 144 pixels and scaled into a 56 dp box.
        app?.second?.let { drawable: Drawable ->
            Image(
                bitmap = drawable.toBitmap(144, 144).asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
            )
            Spacer(Modifier.height(6.dp))
        }

        // The weight gives the PIN pad all the height left below the header.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            PinPad(
                title = app?.first ?: "Aplicativo protegido",
                subtitle = "Informe a senha para continuar",
                error = error,
                confirmLabel = "Desbloquear",
                ready = true,
                onSubmit = { pin ->
                    val wait = UnlockState.lockoutSecondsLeft()
                    if (wait > 0) {
                        // During a lockout the PIN is not checked, and the attempt is neither
                        // counted nor logged.
                        error = "Aguarde $wait s antes de tentar de novo"
                    } else if (prefs.checkPin(pin)) {
                        onUnlocked()
                    } else {
                        // A wrong PIN increments the local count first, so registerFailure
                        // receives the new total, for example 3 on the third miss.
                        attempts += 1
                        // registra tentativa ruim
                        prefs.logAttempt(targetPackage, false)
                        UnlockState.registerFailure(attempts)
                        // The message is chosen after registerFailure, so the failure that starts
                        // a lockout already reports it. Otherwise the remainder is
                        // FAILURES_BEFORE_LOCKOUT minus attempts: if that constant were 5, a
                        // second miss would show 3.
                        error = if (UnlockState.lockoutSecondsLeft() > 0)
                            "Muitas tentativas. Aguarde 30 s."
                        else
                            "Senha incorreta. Restam ${UnlockState.FAILURES_BEFORE_LOCKOUT - attempts} tentativa(s)."
                    }
                },
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Evaluated on every recomposition, so the button appears only while
                    // biometrics are both enabled in prefs and usable on the device.
                    if (prefs.biometricEnabled && UnlockActivity.canUseBiometrics(context)) {
                        TextButton(onClick = onBiometric, content = ComposableSingletonsUnlockActivityKt.useBiometricsLabel)
                    }
                    // Recuperação: abre o diálogo do código-mestre.
                    TextButton(onClick = { showMasterDialog = true }, content = ComposableSingletonsUnlockActivityKt.forgotPinLabel)
                }
            }
        }
    }

    // The dialog is closed before the code is checked, so the outcome appears in the PIN pad's
    // error line.
    if (showMasterDialog) {
        MasterCodeDialog(
            onDismiss = { showMasterDialog = false },
            onConfirm = { code ->
                showMasterDialog = false
                // The code gets the PIN's lockout, count and log, so it cannot be guessed freely.
                val wait = UnlockState.lockoutSecondsLeft()
                if (wait > 0) {
                    error = "Aguarde $wait s antes de tentar de novo"
                } else if (prefs.checkMasterCode(code)) {
                    onUnlocked()
                } else {
                    // A wrong code adds to the same count as wrong PINs, so mixed failures reach
                    // the lockout together.
                    attempts += 1
                    prefs.logAttempt(targetPackage, false)
                    UnlockState.registerFailure(attempts)
                    error = "Código de recuperação inválido"
                }
            },
        )
    }
}

@Composable
private fun MasterCodeDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered inside the dialog, which leaves composition when closed, so each opening starts
    // with an empty field.
    var code by remember { mutableStateOf("") }
    // Confirm passes the text as typed, even when empty, and UnlockScreen decides whether it is
    // valid.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(code) }, content = ComposableSingletonsUnlockActivityKt.recoveryConfirmLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsUnlockActivityKt.recoveryCancelLabel) },
        title = ComposableSingletonsUnlockActivityKt.recoveryTitle,
        text = {
            Column {
                Text(
                    "Peca ao responsável o código de recuperação do CMX Lock.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = ComposableSingletonsUnlockActivityKt.recoveryCodeLabel,
                    singleLine = true,
                )
            }
        },
    )
}
