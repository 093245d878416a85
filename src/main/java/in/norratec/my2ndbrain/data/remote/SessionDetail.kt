package `in`.norratec.my2ndbrain.data.remote

/**
 * A session with its utterances in recording order.
 */
data class SessionDetail(
    val session_id: String,
    val language: String,
    val created_at: String,
    val utterances: List<UtteranceResponse>,
)
