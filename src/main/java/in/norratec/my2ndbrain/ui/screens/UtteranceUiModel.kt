/*
 * Describes one utterance row: a local id, upload status and progress, and optional transcripts
 * and server id.
 */
package `in`.norratec.my2ndbrain.ui.screens

data class UtteranceUiModel(
    val localId: String,
    val status: UtteranceStatus,
    val rawTranscript: String? = null,
    val correctedTranscript: String? = null,
    val serverUtteranceId: String? = null,
    val uploadStartedAtMs: Long? = null,
    val uploadProgress: Float = 0f,
)
