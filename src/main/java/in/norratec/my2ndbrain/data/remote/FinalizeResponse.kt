package `in`.norratec.my2ndbrain.data.remote

/**
 * The session's state after finalizing; the caller only checks for success.
 */
data class FinalizeResponse(
    val session_id: String,
    val status: String,
)
