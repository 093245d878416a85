package `in`.norratec.my2ndbrain.data.remote

/**
 * One row of the session history; created_at stays an unparsed string.
 */
data class SessionSummary(
    val session_id: String,
    val language: String,
    val created_at: String,
    val utterance_count: Int,
)
