package com.britenor.lock

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: Robolectric is the app's Android host here. Starts the activity that -Dapp.activity
 * names (MainActivity by default) as Android would, prints the texts on screen and saves
 * target/<activity>.png. Run: mvn -B test -Dtest=AppStart [-Dapp.activity=LauncherActivity]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val name = System.getProperty("app.activity", "MainActivity")
        val intent = Intent(Intent.ACTION_MAIN)
            .setClassName(ApplicationProvider.getApplicationContext(), "com.britenor.lock.ui.$name")
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it.text) }
            scenario.onActivity { activity ->
                val file = File("target/$name.png")
                file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to ${file.absolutePath}")
            }
        }
    }
}
