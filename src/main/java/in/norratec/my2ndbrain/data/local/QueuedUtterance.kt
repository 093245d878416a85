package `in`.norratec.my2ndbrain.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Locally queued audio chunk awaiting upload to the server.
 */
@Entity(tableName = "queued_utterances")
data class QueuedUtterance(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val sessionId: String,
    val language: String,
    /** Path to the audio file on disk. */
    val filePath: String,
    val createdAtMillis: Long,
    val attempts: Int = 0,
)
