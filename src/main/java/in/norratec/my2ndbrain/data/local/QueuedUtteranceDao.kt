/*
 * Room access to queued_utterances: insert, list oldest first, count, bump attempts and delete by
 * id.
 */
package `in`.norratec.my2ndbrain.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QueuedUtteranceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: QueuedUtterance): Long

    /** FIFO order, oldest first. */
    @Query("SELECT * FROM queued_utterances ORDER BY createdAtMillis ASC")
    suspend fun all(): List<QueuedUtterance>

    @Query("DELETE FROM queued_utterances WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM queued_utterances")
    suspend fun count(): Int

    @Query("UPDATE queued_utterances SET attempts = attempts + 1 WHERE id = :id")
    suspend fun incrementAttempts(id: Long)
}
