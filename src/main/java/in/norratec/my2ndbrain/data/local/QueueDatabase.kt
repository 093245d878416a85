/*
 * Lazily builds one Room database file, upload_queue.db, over the queued_utterances table and
 * hands out its DAO; callers reach it only through get, which caches the instance for the whole
 * process.
 */
package `in`.norratec.my2ndbrain.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Single shared Room database instance for the upload queue.
 * Built once and cached in [INSTANCE].
 */
@Database(
    entities = [QueuedUtterance::class],
    version = 1,
    exportSchema = false,
)
abstract class QueueDatabase : RoomDatabase() {

    abstract fun queuedUtteranceDao(): QueuedUtteranceDao

    companion object {
        @Volatile
        private var INSTANCE: QueueDatabase? = null

        fun get(context: Context): QueueDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second check under the lock stops two racing threads from each building a
                // database, and using the application context keeps the cached instance from
                // holding the caller's context.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    QueueDatabase::class.java,
                    "upload_queue.db",
                ).build().also { INSTANCE = it }
            }
        }
    }
}
