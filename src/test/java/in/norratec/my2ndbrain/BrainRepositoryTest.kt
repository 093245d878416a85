package `in`.norratec.my2ndbrain

import `in`.norratec.my2ndbrain.data.local.SettingsStore
import `in`.norratec.my2ndbrain.data.remote.RetrofitProvider
import `in`.norratec.my2ndbrain.data.repo.BrainRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrainRepositoryTest {
    private val fake = FakeServer(token = null)
    private val repo = BrainRepository(fake.app)
    private val settings = SettingsStore(fake.app)
    private val auth = """{"user_id":1,"username":"ada","access_token":"t1"}"""

    @After
    fun tearDown() = fake.server.shutdown()

    @Test
    fun registerAndLoginStoreTheSessionOrSayWhyNot() = runBlocking {
        fake.on("POST auth/register", FakeServer.json("{}", 409), FakeServer.json("{}", 500), FakeServer.json(auth))
        assertEquals("That username is already taken.", repo.register("ada", "pw").exceptionOrNull()?.message)
        assertEquals("Registration failed: 500", repo.register("ada", "pw").exceptionOrNull()?.message)
        assertNull(settings.currentAuthToken())
        assertTrue(repo.register("ada", "pw").isSuccess)
        assertEquals("t1", settings.currentAuthToken())

        fake.on("POST auth/login", FakeServer.json("{}", 401), FakeServer.json("{}", 502), FakeServer.json(auth.replace("t1", "t2")))
        assertEquals("Incorrect username or password.", repo.login("ada", "bad").exceptionOrNull()?.message)
        assertEquals("Login failed: 502", repo.login("ada", "pw").exceptionOrNull()?.message)
        assertTrue(repo.login("ada", "pw").isSuccess)
        assertEquals("t2", settings.currentAuthToken())
        assertEquals("""{"username":"ada","password":"pw"}""", fake.hits("POST auth/login").last().body.readUtf8())
    }

    @Test
    fun aFailedUploadIsQueuedWithItsFileAndDrainedLater() = runBlocking {
        fake.on("POST sessions/s1/utterances", FakeServer.json("{}", 500),
            FakeServer.json("""{"utterance_id":"u7","raw_transcript":"r","corrected_transcript":"c"}"""))
        val wav = File(fake.app.cacheDir, "a.wav").apply { writeBytes(ByteArray(2000) { it.toByte() }) }
        assertTrue(repo.uploadUtteranceOrQueue("s1", "en", wav).isFailure)
        assertEquals(1, repo.pendingQueueSize())
        assertTrue(wav.exists())

        assertTrue(repo.drainQueue())
        assertEquals(0, repo.pendingQueueSize())
        assertFalse(wav.exists())
        assertEquals(2000L, repo.localRecordingFile("u7").length())
        val upload = fake.hits("POST sessions/s1/utterances").last().body.readUtf8()
        assertTrue(upload.contains("name=\"audio\"; filename=\"a.wav\"") && upload.contains("name=\"language\""))
    }

    @Test
    fun aSuccessfulUploadReportsProgressAndMovesTheFileIntoTheCache() = runBlocking {
        fake.on("POST sessions/s1/utterances", """{"utterance_id":"u8","raw_transcript":"r","corrected_transcript":"c"}""")
        val wav = File(fake.app.cacheDir, "b.wav").apply { writeBytes(ByteArray(50_000)) }
        val progress = mutableListOf<Float>()
        assertEquals("u8", repo.uploadUtteranceOrQueue("s1", "en", wav) { progress += it }.getOrThrow().utterance_id)
        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
        assertFalse(wav.exists())
        assertEquals(50_000L, repo.localRecordingFile("u8").length())
    }

    @Test
    fun syncMissingAudioUploadsOnlyCachedRecordingsInsideTheCache() = runBlocking {
        fake.on("GET utterances/missing-audio", """{"utterance_ids":["u1","u2","../escape"]}""")
        fake.on("POST utterances/u1/audio", """{"utterance_id":"u1","status":"stored"}""")
        repo.localRecordingFile("u1").writeBytes(ByteArray(10))
        File(fake.app.filesDir, "escape.wav").writeBytes(ByteArray(10))
        assertEquals(1, repo.syncMissingAudio().getOrThrow())
        assertEquals(listOf("POST utterances/u1/audio"),
            fake.requests.map { "${it.method} ${it.path!!.removePrefix("/api/v1/")}" }.filter { it.startsWith("POST") })

        fake.on("GET utterances/missing-audio", "{}", 500)
        assertEquals("missingAudio failed: 500", repo.syncMissingAudio().exceptionOrNull()?.message)
    }

    @Test
    fun callsWithNoScreenReachTheServerWithTheTokenOrElseTheApiKey() = runBlocking {
        fake.on("GET context/today", """[{"session_id":"s1","raw_transcript":"r","corrected_transcript":"c","created_at":"t"}]""")
        fake.on("GET health", """{"status":"ok"}""")
        assertEquals("c", repo.contextToday().getOrThrow().single().corrected_transcript)
        assertEquals("Bearer key", fake.hits("GET context/today").last().getHeader("Authorization"))
        assertEquals(0, repo.pendingQueueSize())

        settings.setSession("t9", "ada")
        assertEquals("ok", RetrofitProvider.build(settings.currentBaseUrl(), "t9").health().body()!!.status)
        repo.contextToday()
        assertEquals("Bearer t9", fake.hits("GET context/today").last().getHeader("Authorization"))

        repo.logout()
        assertNull(settings.currentAuthToken())
        fake.on("GET context/today", "{}", 503)
        assertEquals("contextToday failed: 503", repo.contextToday().exceptionOrNull()?.message)
        assertEquals("Bearer key", fake.hits("GET context/today").last().getHeader("Authorization"))
    }
}
