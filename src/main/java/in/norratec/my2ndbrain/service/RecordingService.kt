/*
 * Runs a foreground service that records the microphone through a VadRecorder on its own thread
 * and starts one upload for each finished utterance. Progress reaches the UI through flows held in
 * the companion object. The companion helpers send intents to onStartCommand: ones with an action
 * control the recorder, and ones without an action start or recover a session. The session id and
 * language live in instance fields and are reloaded from SettingsStore when the service restarts
 * without extras. stopRecording and onDestroy both stop the recorder and clear activeSession, and
 * onDestroy also cancels the coroutines still running in serviceScope.
 */
package `in`.norratec.my2ndbrain.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import `in`.norratec.my2ndbrain.MainActivity
import `in`.norratec.my2ndbrain.My2ndBrainApp
import `in`.norratec.my2ndbrain.R
import `in`.norratec.my2ndbrain.data.local.SettingsStore
import `in`.norratec.my2ndbrain.data.repo.BrainRepository
import `in`.norratec.my2ndbrain.vad.VadRecorder
import `in`.norratec.my2ndbrain.work.UploadWorker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class RecordingService : Service() {

    companion object {
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val EXTRA_LANGUAGE   = "extra_language"
        const val ACTION_STOP      = "in.norratec.my2ndbrain.action.STOP"
        const val ACTION_PAUSE     = "in.norratec.my2ndbrain.action.PAUSE"
        const val ACTION_RESUME    = "in.norratec.my2ndbrain.action.RESUME"
        private const val NOTIFICATION_ID = 42

        /**
         * A new collector first receives up to the 32 most recent events. With no collectors,
         * tryEmit always succeeds. With a slow collector, tryEmit returns false once the buffer
         * fills, and that event is dropped without notice.
         */
        val events = MutableSharedFlow<UtteranceUiEvent>(replay = 32, extraBufferCapacity = 32)
        val uiEvents: SharedFlow<UtteranceUiEvent> = events.asSharedFlow()

        /** Live levels from the VAD recorder. Emission is non-blocking
         *  (tryEmit) so a slow UI collector never stalls the audio thread. */
        val micLevel = MutableSharedFlow<Float>(replay = 1, extraBufferCapacity = 8)

        /** Error messages from the mic capture; recording stops after one is emitted. */
        val micErrors = MutableSharedFlow<String>(extraBufferCapacity = 4)

        /** The session currently being recorded, or null when idle. */
        val activeSession = MutableStateFlow<ActiveSession?>(null)

        /**
         * startForegroundService obliges the service to call startForeground soon, which the
         * non-action path of onStartCommand does before any other work.
         */
        fun start(context: Context, sessionId: String, language: String) {
            val intent = Intent(context, RecordingService::class.java).apply {
                putExtra(EXTRA_SESSION_ID, sessionId)
                putExtra(EXTRA_LANGUAGE, language)
            }
            context.startForegroundService(intent)
        }
        /**
         * This, pause and resume send an action intent through startService, and onStartCommand
         * handles each one before it reaches startForeground.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_STOP))
        }
        fun pause(context: Context) {
            context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_PAUSE))
        }
        fun resume(context: Context) {
            context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_RESUME))
        }
    }

    private lateinit var repo: BrainRepository
    private lateinit var settings: SettingsStore
    private var vadRecorder: VadRecorder? = null
    private var vadThread: Thread? = null
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.Default + serviceJob)

    /**
     * A blank sessionId means no session is known. onStartCommand uses this to choose the recovery
     * path, and handleUtteranceReady uses it to discard audio.
     */
    private var sessionId: String = ""
    private var language: String = "en"

    override fun onCreate() {
        super.onCreate()
        repo = BrainRepository(applicationContext)
        settings = SettingsStore(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Pause and resume with no recorder still update the notification, and both keep
        // START_STICKY.
        when (intent?.action) {
            ACTION_STOP -> { stopRecording(); return START_NOT_STICKY }
            ACTION_PAUSE -> {
                vadRecorder?.pause()
                updateNotification(paused = true)
                return START_STICKY
            }
            ACTION_RESUME -> {
                vadRecorder?.resume()
                updateNotification(paused = false)
                return START_STICKY
            }
        }
        // The microphone foreground type exists from API 30, and without it the system silences
        // the mic while the app is in the background; 0 is passed on older versions, where
        // ServiceCompat uses the two-argument startForeground before API 29.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
        )

        // Normal path: explicit session id in the intent.
        val newId = intent?.getStringExtra(EXTRA_SESSION_ID)
        if (newId != null) {
            sessionId = newId
            // A missing language extra keeps the previous value, which is "en" on a fresh
            // instance.
            language = intent.getStringExtra(EXTRA_LANGUAGE) ?: language
            activeSession.value = ActiveSession(sessionId, language)
            if (vadThread == null) startVad()
        }
        // Recovery path: no session id known (e.g. restarted with a null intent).
        // Pull the persisted session id from settings and resume capturing.
        else if (sessionId.isBlank()) {
            // The settings are read in serviceScope on the main thread, where start commands run,
            // so a session started while they are read is kept. If no id was saved, the service
            // stops instead of recording with no session.
            serviceScope.launch(Dispatchers.Main) {
                val saved = settings.currentLastSessionId()
                val savedLanguage = settings.currentLastLanguage()
                if (sessionId.isNotBlank()) return@launch
                if (saved.isNullOrBlank()) {
                    stopRecording()
                    return@launch
                }
                sessionId = saved
                language = savedLanguage
                activeSession.value = ActiveSession(sessionId, language)
                if (vadThread == null) startVad()
            }
        }
        // Session already known: make sure the VAD is running.
        else if (vadThread == null) {
            startVad()
        }
        return START_STICKY
    }

    private fun startVad() {
        val dir = File(cacheDir, "utterances").also { it.mkdirs() }
        vadRecorder = VadRecorder(
            outputDir = dir,
            onUtteranceReady = { wav -> handleUtteranceReady(wav) },
            onLevel = { level -> micLevel.tryEmit(level) },
            onError = { msg -> micErrors.tryEmit(msg); stopRecording() },
        )
        // The method reference binds to the recorder just created, so the thread runs that
        // instance's start.
        vadThread = Thread(vadRecorder!!::start, "vad-recorder").also { it.start() }
    }

    private fun updateNotification(paused: Boolean) {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.notify(NOTIFICATION_ID, buildNotification(paused))
    }

    private fun handleUtteranceReady(wavFile: File) {
        // Without a session the clip has nowhere to go, so the file is deleted and no UI event is
        // sent.
        if (sessionId.isBlank()) { wavFile.delete(); return }
        // The file's base name is the key that links the Uploading, UploadProgress, Done and
        // Queued events for one clip.
        val id = wavFile.nameWithoutExtension
        events.tryEmit(UtteranceUiEvent.Uploading(id))
        serviceScope.launch {
            var lastReported = 0f
            val result = repo.uploadUtteranceOrQueue(sessionId, language, wavFile) { progress ->
                // Report in steps of at least 10%, and always the final value.
                if (progress - lastReported >= 0.1f || progress >= 1f) {
                    lastReported = progress
                    events.tryEmit(UtteranceUiEvent.UploadProgress(id, progress))
                }
            }
            // Done carries the server's utterance id and both transcripts, while the local file id
            // stays as the key.
            result.onSuccess { done ->
                events.tryEmit(
                    UtteranceUiEvent.Done(
                        id, done.utterance_id, done.raw_transcript, done.corrected_transcript,
                    )
                )
            }
            result.onFailure {
                events.tryEmit(UtteranceUiEvent.Queued(id))
                // Run the upload worker once right away for the queued file.
                UploadWorker.runOnceNow(applicationContext)
            }
        }
    }

    /**
     * The recorder is stopped before its references are cleared so the capture loop is told to
     * end. The thread is not joined.
     */
    private fun stopRecording() {
        vadRecorder?.stop()
        vadThread = null
        vadRecorder = null
        activeSession.value = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Every notification uses NOTIFICATION_ID, so updateNotification replaces the current one
     * rather than adding another. Tapping it opens MainActivity.
     */
    private fun buildNotification(paused: Boolean = false): Notification {
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, My2ndBrainApp.RECORDING_CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_recording_title))
            .setContentText(if (paused) "Paused" else getString(R.string.notif_recording_text))
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    /**
     * Binding is not offered, and clients reach the service only through intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The scope is cancelled after the recorder stops, so an upload coroutine still running is
     * cancelled too.
     */
    override fun onDestroy() {
        vadRecorder?.stop()
        activeSession.value = null
        serviceJob.cancel()
        super.onDestroy()
    }
}
