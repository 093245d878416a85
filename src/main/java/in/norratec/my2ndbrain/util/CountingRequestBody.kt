package `in`.norratec.my2ndbrain.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Sends [body] unchanged and reports the fraction written so far (0..1) to [onProgress] as the
 * bytes go out. A body of unknown length reports nothing.
 */
class CountingRequestBody(
    private val body: RequestBody,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                if (total > 0) onProgress(written.toFloat() / total)
            }
        }.buffer()
        body.writeTo(counting)
        counting.flush()
    }
}
