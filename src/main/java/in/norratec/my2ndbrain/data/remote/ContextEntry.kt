/*
 * One entry from contextToday: session id, raw and corrected transcripts, timestamp.
 */
package `in`.norratec.my2ndbrain.data.remote

data class ContextEntry(
    val session_id: String,
    val raw_transcript: String,
    val corrected_transcript: String,
    val created_at: String,
)
