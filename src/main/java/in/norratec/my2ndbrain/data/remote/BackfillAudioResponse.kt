/*
 * Reply to backfillAudio: the utterance id and a status string.
 */
package `in`.norratec.my2ndbrain.data.remote

data class BackfillAudioResponse(
    val utterance_id: String,
    val status: String,
)
