/*
 * Models the events the UI gets for one locally identified utterance. Every variant carries
 * localId so a listener can match the event to its item, and only Done carries the server id and
 * both transcripts.
 */
package `in`.norratec.my2ndbrain.service

/** Utterance lifecycle events. */
sealed class UtteranceUiEvent(open val localId: String) {
    data class Queued(override val localId: String) : UtteranceUiEvent(localId)
    data class UploadProgress(override val localId: String, val fraction: Float) : UtteranceUiEvent(localId)
    data class Uploading(override val localId: String) : UtteranceUiEvent(localId)
    data class Done(
        override val localId: String,
        val serverUtteranceId: String,
        val rawTranscript: String,
        val correctedTranscript: String,
    ) : UtteranceUiEvent(localId)
}
