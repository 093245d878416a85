package `in`.norratec.my2ndbrain.vad

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Records the microphone (16 kHz mono 16-bit PCM) in 30 ms frames and cuts it into utterances by
 * voice activity: a frame whose RMS energy reaches SPEECH_RMS is speech, and a stretch of
 * END_SILENCE_FRAMES silent frames ends the utterance. Each utterance, trimmed of its trailing
 * silence, is written as a WAV file with a unique name in outputDir and handed to
 * onUtteranceReady. Every frame's level (0..1) goes to onLevel. If the microphone can't start or
 * a read fails, onError gets a message and the loop ends.
 *
 * start() runs the capture loop on the calling thread until stop(). pause() stops the microphone
 * and ends the utterance in progress; resume() starts it again. The speech in progress when
 * stop() is called is dropped.
 */
class VadRecorder(
    private val outputDir: File,
    private val onUtteranceReady: (File) -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onError: (String) -> Unit,
) {
    @Volatile private var stopped = false
    @Volatile private var paused = false

    private val speech = ByteArrayOutputStream()
    private var voicedBytes = 0 // speech's length up to its last voiced frame
    private var voicedFrames = 0
    private var silentFrames = 0
    private var count = 0

    fun stop() { stopped = true }

    fun pause() { paused = true }

    fun resume() { paused = false }

    @SuppressLint("MissingPermission") // RecordScreen asks for RECORD_AUDIO before recording starts
    fun start() {
        val record = try {
            val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, maxOf(minBuffer, FRAME * 8))
        } catch (e: Exception) {
            onError("Microphone unavailable: ${e.message}")
            return
        }
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                onError("Microphone unavailable")
                return
            }
            capture(record)
        } catch (e: Exception) {
            onError("Microphone failed: ${e.message}")
        } finally {
            record.release()
        }
    }

    private fun capture(record: AudioRecord) {
        val frame = ShortArray(FRAME)
        var capturing = false
        while (!stopped) {
            if (paused) {
                if (capturing) {
                    record.stop()
                    capturing = false
                    endUtterance()
                    onLevel(0f)
                }
                Thread.sleep(20)
                continue
            }
            if (!capturing) {
                record.startRecording()
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    onError("Microphone could not start recording")
                    return
                }
                capturing = true
            }
            val n = record.read(frame, 0, FRAME)
            if (n < 0) {
                onError("Microphone read failed ($n)")
                return
            }
            if (n == 0 || stopped || paused) continue
            var sum = 0.0
            for (i in 0 until n) sum += frame[i].toDouble() * frame[i]
            val rms = sqrt(sum / n)
            onLevel((rms / FULL_LEVEL_RMS).toFloat().coerceIn(0f, 1f))
            onFrame(frame, n, rms >= SPEECH_RMS)
        }
        record.stop()
    }

    private fun onFrame(frame: ShortArray, n: Int, voiced: Boolean) {
        if (!voiced && voicedFrames == 0) return
        val bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) bytes.putShort(frame[i])
        speech.write(bytes.array())
        if (voiced) {
            voicedFrames++
            silentFrames = 0
            voicedBytes = speech.size()
        } else {
            silentFrames++
        }
        if (silentFrames >= END_SILENCE_FRAMES || speech.size() >= MAX_UTTERANCE_BYTES) endUtterance()
    }

    /** Writes the speech gathered so far as a WAV file, unless it is too short to be speech. */
    private fun endUtterance() {
        if (voicedFrames >= MIN_SPEECH_FRAMES) onUtteranceReady(writeWav(speech.toByteArray(), voicedBytes))
        speech.reset()
        voicedBytes = 0
        voicedFrames = 0
        silentFrames = 0
    }

    private fun writeWav(pcm: ByteArray, length: Int): File {
        val file = File(outputDir, "utt-${System.currentTimeMillis()}-${++count}.wav")
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + length).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(length)
        file.outputStream().use { out ->
            out.write(header.array())
            out.write(pcm, 0, length)
        }
        return file
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val FRAME = SAMPLE_RATE * 30 / 1000
        const val SPEECH_RMS = 500.0
        const val FULL_LEVEL_RMS = 6_000.0
        const val END_SILENCE_FRAMES = 20 // 600 ms
        const val MIN_SPEECH_FRAMES = 3 // 90 ms
        const val MAX_UTTERANCE_BYTES = SAMPLE_RATE * 2 * 30 // 30 s
    }
}
