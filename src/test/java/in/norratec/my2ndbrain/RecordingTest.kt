package `in`.norratec.my2ndbrain

import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import `in`.norratec.my2ndbrain.data.repo.BrainRepository
import `in`.norratec.my2ndbrain.service.RecordingService
import `in`.norratec.my2ndbrain.service.UtteranceUiEvent
import `in`.norratec.my2ndbrain.vad.VadRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val files = mutableListOf<File>()
    private val dir = File(System.getProperty("java.io.tmpdir"), "vad-${System.nanoTime()}").apply { mkdirs() }
    private lateinit var recorder: VadRecorder

    private fun recorder(onLevel: (Float) -> Unit = {}, onError: (String) -> Unit = { fail(it) }) =
        VadRecorder(dir, { files += it }, onLevel, onError).also { recorder = it }

    @Test(timeout = 20_000)
    fun twoBurstsApartBecomeTwoWavFilesOfTheirLength() {
        val levels = mutableListOf<Float>()
        recorder(onLevel = { levels += it })
        Mic.feed(Mic.signal(3500, 300 until 800, 1700 until 2500), onEnd = { recorder.stop() })
        recorder.start()

        assertEquals(2, files.size)
        files.zip(listOf(500, 800)).forEach { (file, ms) ->
            val bytes = file.readBytes()
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF", String(bytes, 0, 4))
            assertEquals("WAVE", String(bytes, 8, 4))
            assertEquals(bytes.size - 8, header.getInt(4))
            assertEquals(1, header.getShort(22).toInt()) // mono
            assertEquals(16_000, header.getInt(24))
            assertEquals(16, header.getShort(34).toInt())
            assertEquals(bytes.size - 44, header.getInt(40))
            assertEquals(ms * 32.0, header.getInt(40).toDouble(), 60 * 32.0)
        }
        assertTrue(levels.max() > 0.9f)
        assertEquals(0f, levels.last())
    }

    @Test(timeout = 20_000)
    fun nothingIsCapturedWhilePaused() {
        var reads = 0
        recorder()
        Mic.feed(Mic.signal(1500, 0 until 500), onRead = { reads++ }, onEnd = { recorder.stop() })
        recorder.pause()
        val loop = thread { recorder.start() }
        Thread.sleep(300)
        assertEquals(0, reads)
        recorder.resume()
        loop.join()
        assertEquals(1, files.size)
    }

    @Test(timeout = 20_000)
    fun aFailingMicrophoneEndsTheLoopWithAnError() {
        val errors = mutableListOf<String>()
        recorder(onError = { errors += it })
        Mic.fail()
        recorder.start()
        assertEquals(listOf("Microphone read failed (-3)"), errors)
        assertTrue(files.isEmpty())
    }

    @Test(timeout = 60_000)
    fun aFailedUploadFromTheServiceIsQueuedAndTheWorkerUploadsIt() {
        val fake = FakeServer()
            .on("POST sessions/s3/utterances", FakeServer.json("{}", 503),
                FakeServer.json("""{"utterance_id":"u3","raw_transcript":"r","corrected_transcript":"queued words"}"""))
            .on("GET utterances/missing-audio", """{"utterance_ids":["u3"]}""")
            .on("POST utterances/u3/audio", """{"utterance_id":"u3","status":"stored"}""")
        WorkManagerTestInitHelper.initializeTestWorkManager(fake.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Mic.feed(Mic.signal(1000, 0 until 400))
        val intent = Intent(fake.app, RecordingService::class.java)
            .putExtra(RecordingService.EXTRA_SESSION_ID, "s3").putExtra(RecordingService.EXTRA_LANGUAGE, "en")
        val service = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)

        val repo = BrainRepository(fake.app)
        waitUntil { fake.hits("POST utterances/u3/audio").isNotEmpty() }
        assertEquals(2, fake.hits("POST sessions/s3/utterances").size)
        assertEquals(0, runBlocking { repo.pendingQueueSize() })
        assertTrue(repo.localRecordingFile("u3").exists())
        assertTrue(RecordingService.uiEvents.replayCache.any { it is UtteranceUiEvent.Queued })

        service.withIntent(Intent(fake.app, RecordingService::class.java).setAction(RecordingService.ACTION_STOP)).startCommand(0, 2)
        assertEquals(null, RecordingService.activeSession.value)
        fake.server.shutdown()
    }

    private fun waitUntil(condition: () -> Boolean) {
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
