package `in`.norratec.my2ndbrain

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `in`.norratec.my2ndbrain.data.local.SettingsStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app in its host, Robolectric, the way Android does (My2ndBrainApp, then
 * MainActivity), with the base URL setting pointed at the notes server replacement
 * (-Dnotes.url, default http://127.0.0.1:8765/api/v1/), lets the first screen settle and saves
 * it to target/screenshots/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        val url = System.getProperty("notes.url") ?: "http://127.0.0.1:8765/api/v1/"
        runBlocking { SettingsStore(ApplicationProvider.getApplicationContext()).setBaseUrl(url) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The spinner shows until the stored session has been read.
            rule.waitUntil(10_000) {
                listOf("Log in", "Record").any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            }
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("App started against $url; first screen saved to ${out.absolutePath}")
        }
    }
}
