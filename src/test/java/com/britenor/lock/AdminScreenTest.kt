package com.britenor.lock

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.britenor.lock.admin.CmxDeviceAdminReceiver
import com.britenor.lock.data.AppState
import com.britenor.lock.ui.LauncherActivity
import com.britenor.lock.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The admin panel, from MainActivity past the gate. */
@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private val admin: ComponentName get() = CmxDeviceAdminReceiver.component(app)

    @Before
    fun setUp() {
        resetUnlockState()
        prefs.setPin("1234")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openPanel() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.enterPin("1234", "Entrar")
    }

    private fun item(text: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    @Test
    fun statusListsWhatIsMissingUntilGranted() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        ShadowSettings.setCanDrawOverlays(false)
        openPanel()
        compose.onNodeWithText("Sobrepor a outros apps").assertIsDisplayed()
        compose.onNodeWithContentDescription("Crítico").assertIsDisplayed()
        compose.onNodeWithText("Resolver").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Tudo concedido neste aparelho.").assertIsDisplayed()
        compose.onNodeWithText("Sobrepor a outros apps").assertDoesNotExist()
    }

    @Test
    fun deviceAdminIsActivatedAndDeactivatedFromThePanel() {
        openPanel()
        compose.onNodeWithText("Administrador do dispositivo").assertIsDisplayed()
        compose.onNodeWithText("Resolver").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))

        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        compose.onNodeWithText("Tudo concedido neste aparelho.").assertIsDisplayed()
        compose.onNodeWithText("Desativar").performClick()
        assertFalse(CmxDeviceAdminReceiver.isActive(app))
        compose.onNodeWithText("Administrador do dispositivo").assertIsDisplayed()
    }

    @Test
    fun appsPaneSetsStatesFiltersAndActsOnTheListed() {
        installApp("com.example.alpha", "Alpha")
        installApp("com.example.beta", "Beta")
        installApp("com.example.gamma", "Gamma")
        openPanel()
        item("Escolher aplicativos").performClick()
        compose.waitForText("Alpha")
        compose.onNodeWithText("Alpha").performClick()
        compose.onNode(hasText("Pede senha") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(AppState.PROTECTED, prefs.stateOf("com.example.alpha"))

        compose.onNode(hasText("Pede senha") and isSelectable()).performClick()
        compose.onNodeWithText("Alpha").assertIsDisplayed()
        compose.onNodeWithText("Beta").assertDoesNotExist()

        compose.onNodeWithText("Todos").performClick()
        compose.onNodeWithText("Buscar aplicativo").performTextReplacement("gam")
        compose.onNodeWithText("Beta").assertDoesNotExist()
        compose.onNodeWithText("Ocultar listados").performClick()
        assertEquals(AppState.HIDDEN, prefs.stateOf("com.example.gamma"))
        assertEquals(AppState.FREE, prefs.stateOf("com.example.beta"))
        assertEquals(AppState.PROTECTED, prefs.stateOf("com.example.alpha"))

        compose.onNodeWithText("Fechar").performClick()
        compose.onNodeWithText("Escolher aplicativos").assertIsDisplayed()
    }

    @Test
    fun settingsAreSavedAndTheLogCleared() {
        openPanel()
        item("Proteção ativa").performClick()
        assertFalse(prefs.protectionEnabled)
        item("5 min").performClick()
        assertEquals(300_000L, prefs.graceMillis)
        item("Ver a tela inicial").performClick()
        assertEquals(LauncherActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        item("Limpar registro")
        compose.onNode(hasText("painel do administrador", substring = true)).assertIsDisplayed()
        compose.onNodeWithText("Limpar registro").performClick()
        assertTrue(prefs.attempts().isEmpty())
        compose.onNode(hasText("painel do administrador", substring = true)).assertDoesNotExist()
    }

    @Test
    fun pinIsChangedFromThePanel() {
        openPanel()
        item("Trocar a senha").performClick()
        compose.enterPin("9999", "Continuar")
        compose.onNodeWithText("Senha incorreta").assertIsDisplayed()
        compose.enterPin("1234", "Continuar")
        compose.enterPin("5678", "Continuar")
        compose.onNodeWithText("Repetir a nova senha").assertIsDisplayed()
        compose.enterPin("5678", "Continuar")
        compose.onNodeWithText("Status").assertIsDisplayed()
        assertTrue(prefs.checkPin("5678"))
    }
}
