package `in`.norratec.my2ndbrain.data.remote

/**
 * The new session's id, which BrainRepository saves as the last session.
 */
data class CreateSessionResponse(
    val session_id: String,
)
