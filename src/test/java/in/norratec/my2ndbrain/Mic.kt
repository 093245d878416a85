package `in`.norratec.my2ndbrain

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/** The microphone as Robolectric's AudioRecord reads it. */
object Mic {
    /** 16 kHz samples of [totalMs]: a 440 Hz tone inside each burst (in ms), silence elsewhere. */
    fun signal(totalMs: Int, vararg bursts: IntRange) = ShortArray(totalMs * 16) { i ->
        if (bursts.any { i / 16 in it }) (8000 * sin(2 * PI * 440 * i / 16_000)).toInt().toShort() else 0
    }

    /** Every AudioRecord read fails, as a microphone taken away does. */
    fun fail() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) =
            AudioRecord.ERROR_INVALID_OPERATION
    })

    /**
     * Every AudioRecord reads [samples], then silence at about real speed; [onEnd] runs at each
     * read past the end, and [onRead] at every read.
     */
    fun feed(samples: ShortArray, onRead: () -> Unit = {}, onEnd: () -> Unit = {}) {
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                onRead()
                val n = minOf(size, samples.size - pos)
                if (n > 0) samples.copyInto(data, offset, pos, pos + n).also { pos += n; return n }
                onEnd()
                Thread.sleep(30)
                data.fill(0, offset, offset + size)
                return size
            }
        })
    }
}
