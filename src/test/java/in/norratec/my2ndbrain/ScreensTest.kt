package `in`.norratec.my2ndbrain

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import `in`.norratec.my2ndbrain.data.local.SettingsStore
import `in`.norratec.my2ndbrain.service.ActiveSession
import `in`.norratec.my2ndbrain.service.RecordingService
import `in`.norratec.my2ndbrain.service.UtteranceUiEvent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/** Each job from MainActivity, as a user does it, with MockWebServer as the notes server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var fake: FakeServer
    private val settings get() = SettingsStore(fake.app)
    private val auth = """{"user_id":1,"username":"ada","access_token":"t1"}"""
    private val services = mutableListOf<ServiceController<RecordingService>>()

    @After
    fun tearDown() {
        services.forEach { it.destroy() } // a service left running would record into the next test
        fake.server.shutdown()
    }

    private fun launch(server: FakeServer) {
        fake = server
        shadowOf(fake.app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        Mic.feed(ShortArray(0))
        ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits for [condition], running what background work hands to the main thread meanwhile. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String, byDescription: Boolean = false) = until {
        (if (byDescription) rule.onAllNodesWithContentDescription(text) else rule.onAllNodesWithText(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun logIn(button: String, password: String) {
        rule.onNodeWithText("Username").performTextInput("ada")
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText(button).performClick()
    }

    /** Hands the next intent the app sent to RecordingService to the service, as Android would. */
    private fun deliver(service: ServiceController<RecordingService>? = null): ServiceController<RecordingService> {
        until { shadowOf(fake.app as Application).peekNextStartedService() != null }
        val intent = shadowOf(fake.app as Application).nextStartedService
        return service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).also { services += it }
    }

    /**
     * Taps Play on the card showing [first], whose audio is still downloading, then on the card
     * showing [then]; once the first download would have ended, only [then] shows [playing], and
     * the dropped download shows no error.
     */
    private fun playWhileAnotherDownloads(first: String, then: String, playing: String) {
        rule.onNode(hasContentDescription("Play") and hasAnySibling(hasText(first))).performClick()
        rule.onNode(hasContentDescription("Play") and hasAnySibling(hasText(then))).performClick()
        waitFor(playing, byDescription = true)
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        rule.onNode(hasContentDescription(playing) and hasAnySibling(hasText(then))).assertExists()
        assertTrue(rule.onAllNodesWithText("Recording not available to play back.").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun registerShowsATakenNameThenReachesTheRecordScreen() {
        launch(FakeServer(token = null).on("POST auth/register", FakeServer.json("{}", 409), FakeServer.json(auth)))
        waitFor("Log in")
        logIn("Register", "pw")
        waitFor("That username is already taken.")
        rule.onNodeWithText("Register").performClick()
        waitFor("Tap to start recording")
        assertEquals("t1", runBlocking { settings.currentAuthToken() })
    }

    @Test
    fun logInShowsAWrongPasswordThenReachesTheRecordScreen() {
        launch(FakeServer(token = null).on("POST auth/login", FakeServer.json("{}", 401), FakeServer.json(auth)))
        logIn("Log in", "bad")
        waitFor("Incorrect username or password.")
        rule.onNodeWithText("Log in").performClick()
        waitFor("Tap to start recording")
        assertTrue(fake.hits("POST auth/login").first().body.readUtf8().contains("\"password\":\"bad\""))
    }

    @Test
    fun settingsSaveTrimmedValuesAndLogOutReturnsToLogin() {
        launch(FakeServer())
        rule.onNodeWithContentDescription("Settings").performClick()
        waitFor("Signed in as ada")
        val url = fake.server.url("/api/v1/").toString()
        rule.onNodeWithText(url).performTextReplacement("  $url  ")
        rule.onNodeWithText("key").performTextReplacement(" k2 ")
        rule.onNodeWithText("Save").performClick()
        waitFor("  Saved")
        assertEquals(url to "k2", runBlocking { settings.currentBaseUrl() to settings.currentApiKey() })
        rule.onNodeWithText("Log out").performClick()
        waitFor("Log in")
    }

    @Test
    fun recordInAChosenLanguagePauseStopAndPlayBack() {
        launch(FakeServer()
            .on("POST sessions", """{"session_id":"s1"}""")
            .on("POST sessions/s1/utterances", """{"utterance_id":"u1","raw_transcript":"r","corrected_transcript":"first words"}""")
            .on("POST sessions/s1/finalize", FakeServer.json("""{"session_id":"s1","status":"finalized"}""").setHeadersDelay(1, TimeUnit.SECONDS)))
        Mic.feed(Mic.signal(1000, 100 until 600))
        waitFor("English")
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Hindi").performClick()
        rule.onNodeWithContentDescription("Start recording").performClick()
        val service = deliver()
        waitFor("first words")
        assertTrue(fake.hits("POST sessions").single().body.readUtf8().contains("\"language\":\"hi\""))
        assertEquals(ActiveSession("s1", "hi"), RecordingService.activeSession.value)
        assertEquals("hi", runBlocking { settings.currentLastLanguage() })
        rule.onNodeWithText("Hindi").assertIsNotEnabled()

        rule.onNodeWithContentDescription("Play").performClick()
        waitFor("Pause", byDescription = true)
        rule.onNodeWithContentDescription("Pause").performClick()
        waitFor("Play", byDescription = true)

        rule.onNodeWithContentDescription("Pause recording").performClick()
        deliver(service)
        waitFor("Paused — tap to resume")
        val notification = shadowOf(fake.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Paused", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        rule.onNodeWithText("Stop").performClick()
        deliver(service)
        waitFor("Compiling your note…")
        until { rule.onAllNodesWithText("Compiling your note…").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, fake.hits("POST sessions/s1/finalize").size)
        assertEquals(null, RecordingService.activeSession.value)
        waitFor("Tap to start recording")
    }

    @Test
    fun aMicrophoneFailureStopsRecordingAndShowsWhy() {
        launch(FakeServer().on("POST sessions", """{"session_id":"s4"}"""))
        Mic.fail()
        rule.onNodeWithContentDescription("Start recording").performClick()
        deliver()
        waitFor("Microphone read failed (-3)")
        waitFor("Tap to start recording")
        assertEquals(null, RecordingService.activeSession.value)
    }

    @Test
    fun reopeningTheAppAdoptsTheSessionTheRestartedServiceResumed() {
        val server = FakeServer().on("GET sessions/s9",
            """{"session_id":"s9","language":"hi","created_at":"t","utterances":[{"utterance_id":"u8","raw_transcript":"r","corrected_transcript":"said before"},""" +
                """{"utterance_id":"u9","raw_transcript":"r","corrected_transcript":"said after the restart"}]}""")
            .on("POST sessions/s9/utterances", """{"utterance_id":"u9","raw_transcript":"r","corrected_transcript":"said after the restart"}""")
            .on("GET utterances/u8/audio", MockResponse().setBody(Buffer().write(ByteArray(3000))).setHeadersDelay(1, TimeUnit.SECONDS))
        runBlocking { SettingsStore(server.app).setLastSession("s9", "hi") }
        Mic.feed(Mic.signal(1000, 100 until 600))
        val service = Robolectric.buildService(RecordingService::class.java).create().startCommand(0, 1).also { services += it }
        until { RecordingService.activeSession.value == ActiveSession("s9", "hi") }
        // The resumed service's utterance reaches the screen as a Done event and again from the server.
        until { RecordingService.uiEvents.replayCache.any { it is UtteranceUiEvent.Done && it.serverUtteranceId == "u9" } }
        launch(server)
        // Once the server's utterances are merged, two cards show, and only one of them is u9.
        until { rule.onAllNodesWithText("said", substring = true).fetchSemanticsNodes().size >= 2 }
        assertEquals(1, rule.onAllNodesWithText("said after the restart").fetchSemanticsNodes().size)
        waitFor("said before")
        // u8 is still downloading when u9, kept on the device, is tapped: u9 alone plays.
        playWhileAnotherDownloads(first = "said before", then = "said after the restart", playing = "Pause")
        rule.onNodeWithText("Stop").performClick()
        deliver(service)
        assertEquals(null, RecordingService.activeSession.value)
    }

    @Test
    fun historyOpensASessionWhoseUtterancesPlay() {
        launch(FakeServer()
            .on("GET sessions", """[{"session_id":"s2","language":"hi","created_at":"2026-12-16 10:00:00","utterance_count":2}]""")
            .on("GET sessions/s2", """{"session_id":"s2","language":"hi","created_at":"2026-12-16 10:00:00","utterances":[""" +
                """{"utterance_id":"u2","raw_transcript":"r","corrected_transcript":"buy milk"},{"utterance_id":"u3","raw_transcript":"r","corrected_transcript":"call mom"}]}""")
            .on("GET utterances/u2/audio", MockResponse().setBody(Buffer().write(ByteArray(3000))))
            .on("GET utterances/u3/audio", MockResponse().setBody(Buffer().write(ByteArray(3000))).setHeadersDelay(1, TimeUnit.SECONDS)))
        rule.onNodeWithContentDescription("History").performClick()
        waitFor("Hindi · 2 utterances")
        rule.onNodeWithText("2026-12-16 10:00:00").performClick()
        waitFor("call mom")
        playWhileAnotherDownloads(first = "call mom", then = "buy milk", playing = "Stop")
        assertEquals(3000L, fake.app.filesDir.resolve("recordings/u2.wav").length())
        rule.onNodeWithContentDescription("Stop").performClick()
        until { rule.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun chatAsksInTheChosenScopeAndShowsTheReplyOrTheError() {
        launch(FakeServer().on("POST chat", FakeServer.json("""{"reply":"You said three things"}"""), FakeServer.json("{}", 500)))
        rule.onNodeWithContentDescription("Chat").performClick()
        rule.onNodeWithText("1 week").performClick()
        rule.onNodeWithText("Send").performClick()
        rule.onNodeWithText("Ask about your notes").performTextInput("what did I say?")
        rule.onNodeWithText("Send").performClick()
        waitFor("You said three things")
        assertEquals("""{"message":"what did I say?","scope":"1w"}""", fake.hits("POST chat").single().body.readUtf8())
        rule.onNodeWithText("Summarize").performClick()
        waitFor("chat failed: 500")
        assertTrue(fake.hits("POST chat").last().body.readUtf8().contains("Summarize what I"))
    }
}
