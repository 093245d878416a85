/*
 * Prepares app-wide services when the process starts. It supplies a default WorkManager
 * configuration for on-demand initialization, registers the recording notification channel, and
 * then schedules the periodic upload work. The channel exists before anything can post to
 * RECORDING_CHANNEL_ID.
 */
package `in`.norratec.my2ndbrain

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import `in`.norratec.my2ndbrain.work.UploadWorker

class My2ndBrainApp : Application(), Configuration.Provider {
    /** WorkManager initializes itself from this on first use, as no startup provider runs it. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        UploadWorker.schedulePeriodic(this)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            RECORDING_CHANNEL_ID,
            getString(R.string.notif_channel_recording),
            NotificationManager.IMPORTANCE_LOW // Low importance = no sound, still shows in shade
        ).apply {
            description = "Shows an ongoing indicator while My 2nd Brain is recording"
            setShowBadge(false)
        }
        // Creating a channel with an existing ID updates its name and description instead of
        // adding a second channel, so repeating this on each start keeps one channel.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Any recording notification must use this ID to land in the channel built above.
         */
        const val RECORDING_CHANNEL_ID = "recording_channel"
    }
}
