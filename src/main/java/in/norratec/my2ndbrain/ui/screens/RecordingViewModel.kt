package `in`.norratec.my2ndbrain.ui.screens

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `in`.norratec.my2ndbrain.data.local.SettingsStore
import `in`.norratec.my2ndbrain.data.repo.BrainRepository
import `in`.norratec.my2ndbrain.service.RecordingService
import `in`.norratec.my2ndbrain.service.UtteranceUiEvent
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class RecordingUiState(
    val language: String = "en",
    val isRecording: Boolean = false,
    val isPaused: Boolean = false,
    val sessionId: String? = null,
    val utterances: List<UtteranceUiModel> = emptyList(),
    val isStopping: Boolean = false,
    val error: String? = null,
    /** 0..1 instantaneous mic level. */
    val micLevel: Float = 0f,
    /** localId of the utterance currently being played back, or null. */
    val playingLocalId: String? = null,
    /** Current playback position / duration (ms) of the playing clip. */
    val playbackPositionMs: Int = 0,
    val playbackDurationMs: Int = 0,
)

class RecordingViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = BrainRepository(app)
    private val settings = SettingsStore(app)

    private val _state = MutableStateFlow(RecordingUiState())
    val state: StateFlow<RecordingUiState> = _state.asStateFlow()

    // Only one clip plays at a time; released on completion / new playback.
    private var mediaPlayer: MediaPlayer? = null
    /** The tapped clip's download, until it plays. */
    private var loadingClip: Job? = null

    init {
        viewModelScope.launch {
            // Read before the state is copied, so an adopted session set meanwhile is kept.
            val language = settings.currentLastLanguage()
            _state.value = _state.value.copy(language = language)
        }
        viewModelScope.launch {
            RecordingService.uiEvents.collect { applyEvent(it) }
        }
        // If the service is already running (e.g. user returned to the app),
        // adopt that session instead of showing a blank screen.
        viewModelScope.launch {
            // This reads the running session once at creation and does not follow later changes.
            RecordingService.activeSession.value?.let { s ->
                _state.value = _state.value.copy(
                    isRecording = true,
                    sessionId = s.sessionId,
                    language = s.language,
                )
                hydrateFromServer(s.sessionId)
            }
        }
        viewModelScope.launch {
            RecordingService.micLevel.collect { level ->
                _state.value = _state.value.copy(micLevel = level)
            }
        }
        viewModelScope.launch {
            RecordingService.micErrors.collect { message ->
                _state.value = _state.value.copy(
                    isRecording = false,
                    isPaused = false,
                    error = message,
                    micLevel = 0f,
                )
            }
        }
    }

    /** Load utterances already on the server for an active session. */
    private suspend fun hydrateFromServer(sessionId: String) {
        val result = repo.getSession(sessionId)
        result.onSuccess { detail ->
            val existing = detail.utterances.map { u ->
                UtteranceUiModel(
                    localId = u.utterance_id,
                    status = UtteranceStatus.DONE,
                    rawTranscript = u.raw_transcript,
                    correctedTranscript = u.corrected_transcript,
                    serverUtteranceId = u.utterance_id,
                )
            }
            val current = _state.value.utterances
            // Append any server utterance not already tracked locally.
            val known = current.map { it.serverUtteranceId ?: it.localId }.toSet()
            // Server entries are reversed and then placed after everything already tracked.
            // An utterance delivered through applyEvent is tracked by its serverUtteranceId (its
            // localId is the recording's name), so a server entry with that id is not duplicated.
            val merged = current + (existing.reversed().filter { it.localId !in known })
            _state.value = _state.value.copy(utterances = merged)
        }
    }

    fun setLanguage(code: String) {
        _state.value = _state.value.copy(language = code)
    }

    /** Starts a new server-side session and invokes onReady with its id. */
    fun startSession(onReady: (String) -> Unit) {
        viewModelScope.launch {
            repo.createSession(_state.value.language).fold(
                onSuccess = { id ->
                    _state.value = _state.value.copy(
                        isRecording = true,
                        sessionId = id,
                        utterances = emptyList(),
                        error = null,
                    )
                    onReady(id)
                },
                onFailure = { e ->
                    _state.value = _state.value.copy(error = "Could not start session: ${e.message}")
                },
            )
        }
    }

    /** Start from the Record screen: the server session first, then the recording service. */
    fun start(context: Context, language: String) =
        startSession { id -> RecordingService.start(context, id, language) }

    /** Stop from the Record screen: the recording service stops, then the session is finalized. */
    fun stop(context: Context) {
        RecordingService.stop(context)
        markStopped()
    }

    /**
     * Recording was stopped. Waits (bounded) for in-flight uploads to finish,
     * then finalizes the session on the server.
     */
    fun markStopped() {
        val sessionId = _state.value.sessionId
        _state.value = _state.value.copy(isRecording = false, isPaused = false, micLevel = 0f)
        if (sessionId != null) {
            // isStopping is raised only when there is a session to finalize. With no session, only
            // the recording flags are cleared.
            _state.value = _state.value.copy(isStopping = true)
            viewModelScope.launch {
                waitForPendingUploads()
                repo.finalizeSession(sessionId).onFailure {
                    _state.value = _state.value.copy(error = "Could not finalize session: ${it.message}")
                }
                // isStopping is cleared whatever finalizeSession returned.
                _state.value = _state.value.copy(isStopping = false)
            }
        }
    }

    /** Waits until no utterance is in the UPLOADING state, or the timeout passes. */
    private suspend fun waitForPendingUploads(timeoutMs: Long = 45_000) {
        val start = System.currentTimeMillis()
        while (_state.value.utterances.any { it.status == UtteranceStatus.UPLOADING }) {
            // On timeout this returns quietly and finalizeSession still runs, with uploads
            // possibly still in flight. With 45_000 ms and 400 ms sleeps, that is about 112 checks
            // at most.
            if (System.currentTimeMillis() - start > timeoutMs) return
            kotlinx.coroutines.delay(400)
        }
    }

    // ---------------- Playback ----------------

    fun togglePlayback(localId: String, serverUtteranceId: String) {
        // Tapping the clip that is already playing only stops it. It does not restart it.
        if (_state.value.playingLocalId == localId) {
            stopPlayback()
            return
        }
        // Any current clip is released, and a clip still loading from an earlier tap is cancelled,
        // before the coroutine starts, so two players never exist at once even if the download
        // takes a while.
        stopPlayback()
        loadingClip?.cancel()
        loadingClip = viewModelScope.launch {
            val local = repo.localRecordingFile(serverUtteranceId)
            // A locally kept recording is used first. If the download fails, an error is shown and
            // nothing plays.
            val file = if (local.exists()) local
                else repo.downloadUtteranceAudio(serverUtteranceId).getOrElse {
                    _state.value = _state.value.copy(
                        error = "Recording not available to play back.",
                    )
                    return@launch
                }
            playLocalFile(localId, file)
        }
    }

    private fun playLocalFile(localId: String, file: File) {
        val player = MediaPlayer()
        try {
            player.apply {
                setDataSource(file.absolutePath)
                setOnCompletionListener { stopPlayback() }
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener. stopPlayback therefore runs once here.
                setOnErrorListener { _, what, extra ->
                    _state.value = _state.value.copy(
                        error = "Playback failed (code $what/$extra).",
                    )
                    stopPlayback()
                    true
                }
                prepare()
                start()
            }
            // mediaPlayer is assigned only after prepare and start succeed. If they throw,
            // playingLocalId stays null.
            mediaPlayer = player
            _state.value = _state.value.copy(
                playingLocalId = localId,
                playbackPositionMs = 0,
                playbackDurationMs = player.duration,
            )
            // Progress poller — runs while this clip is current.
            viewModelScope.launch {
                // This is an identity check, not a null check. The poller ends once stopPlayback
                // clears mediaPlayer or a newer clip replaces it, so an old loop never writes the
                // new clip's position.
                while (mediaPlayer === player) {
                    _state.value = _state.value.copy(playbackPositionMs = player.currentPosition)
                    kotlinx.coroutines.delay(200)
                }
            }
        } catch (e: Exception) {
            player.release()
            _state.value = _state.value.copy(error = "Could not play recording: ${e.message}")
        }
    }

    /** Only an utterance with a server id has a recording to play. */
    fun togglePlay(u: UtteranceUiModel) {
        u.serverUtteranceId?.let { togglePlayback(u.localId, it) }
    }

    /** The slider shows only on the playing card, so the seek goes to the playing clip. */
    fun seek(@Suppress("UNUSED_PARAMETER") u: UtteranceUiModel, ms: Int) = seekPlaybackTo(ms)

    /** Seek the currently-playing clip (no-op if nothing is playing). */
    fun seekPlaybackTo(ms: Int) {
        mediaPlayer?.let {
            it.seekTo(ms)
            // The position is written at once so the UI doesn't wait up to 200 ms for the next
            // poll.
            _state.value = _state.value.copy(playbackPositionMs = ms)
        }
    }

    private fun stopPlayback() {
        mediaPlayer?.run {
            try {
                stop()
            } catch (_: IllegalStateException) { /* already stopped */ }
            release()
        }
        mediaPlayer = null
        _state.value = _state.value.copy(playingLocalId = null, playbackPositionMs = 0, playbackDurationMs = 0)
    }

    override fun onCleared() {
        // The player is released so it doesn't outlive the ViewModel.
        stopPlayback()
        super.onCleared()
    }

    fun togglePause(context: Context) {
        val nowPaused = !_state.value.isPaused
        if (nowPaused) RecordingService.pause(context) else RecordingService.resume(context)
        // isPaused flips locally right after the service call, and the mic level is zeroed so no
        // stale level is shown.
        _state.value = _state.value.copy(isPaused = nowPaused, micLevel = 0f)
    }

    private fun applyEvent(event: UtteranceUiEvent) {
        val list = _state.value.utterances.toMutableList()
        val idx = list.indexOfFirst { it.localId == event.localId }
        // Queued, Uploading and Done each build a fresh model. Fields from the previous entry,
        // such as uploadProgress and uploadStartedAtMs, are therefore dropped.
        val updated = when (event) {
            is UtteranceUiEvent.Queued -> UtteranceUiModel(event.localId, UtteranceStatus.QUEUED)
            is UtteranceUiEvent.Uploading -> UtteranceUiModel(
                localId = event.localId,
                status = UtteranceStatus.UPLOADING,
                uploadStartedAtMs = System.currentTimeMillis(),
            )
            is UtteranceUiEvent.UploadProgress -> {
                val existing = list.getOrNull(idx)
                if (existing != null) {
                    // A progress update keeps the existing entry's status and uploadStartedAtMs
                    // and changes only uploadProgress. If progress arrives before Uploading, an
                    // UPLOADING entry is created for it.
                    existing.copy(uploadProgress = event.fraction)
                } else {
                    UtteranceUiModel(
                        localId = event.localId,
                        status = UtteranceStatus.UPLOADING,
                        uploadStartedAtMs = System.currentTimeMillis(),
                        uploadProgress = event.fraction,
                    )
                }
            }
            is UtteranceUiEvent.Done -> UtteranceUiModel(
                localId = event.localId,
                status = UtteranceStatus.DONE,
                rawTranscript = event.rawTranscript,
                correctedTranscript = event.correctedTranscript,
                serverUtteranceId = event.serverUtteranceId,
            )
        }
        // New ids go to the front so the list stays newest first, while a known id is replaced in
        // place and keeps its position.
        if (idx >= 0) list[idx] = updated else list.add(0, updated)
        _state.value = _state.value.copy(utterances = list)
    }
}
