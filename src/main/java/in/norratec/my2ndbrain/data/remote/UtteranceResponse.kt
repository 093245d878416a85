package `in`.norratec.my2ndbrain.data.remote

/**
 * One transcribed utterance; also the shape of each entry in SessionDetail.utterances.
 */
data class UtteranceResponse(
    val utterance_id: String,
    val raw_transcript: String,
    val corrected_transcript: String,
)
