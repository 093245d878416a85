package `in`.norratec.my2ndbrain.data.remote

/**
 * Ids of the caller's utterances whose recording the server does not have.
 */
data class MissingAudioResponse(
    val utterance_ids: List<String>,
)
