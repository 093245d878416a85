/*
 * Drives a session detail screen by loading one session through the repository and playing its
 * utterances' recordings with one MediaPlayer at a time. All screen data sits in one immutable
 * state object, replaced through copy at each step and exposed read-only as a StateFlow. Playback
 * runs from togglePlayback into playLocalFile, and stopPlayback releases the player and resets the
 * playing fields. A polling coroutine is tied to the current player instance and ends once that
 * player is replaced or cleared.
 */
package `in`.norratec.my2ndbrain.ui.screens

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `in`.norratec.my2ndbrain.data.repo.BrainRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SessionDetailViewModel(app: Application) : AndroidViewModel(app) {
  private val repo = BrainRepository(app)
  private val _state = MutableStateFlow(SessionDetailUiState())
  val state = _state.asStateFlow()

  private var mediaPlayer: MediaPlayer? = null
  // The tapped utterance's download, until it plays.
  private var loadingClip: Job? = null

  fun load(sessionId: String) {
    // The error is cleared so a message from an earlier failure is not shown during a reload;
    // loading stays true until either outcome arrives.
    _state.value = _state.value.copy(loading = true, error = null)
    viewModelScope.launch {
      repo.getSession(sessionId)
        .onSuccess { _state.value = _state.value.copy(loading = false, detail = it) }
        .onFailure { _state.value = _state.value.copy(loading = false, error = it.message) }
    }
  }

  // Tap-to-play/stop for one utterance. Plays the on-device recording when it
  // exists; otherwise downloads the utterance audio first, then plays it.
  // Starting a new one stops the previous, and cancels one still downloading.
  fun togglePlayback(utteranceId: String) {
    if (_state.value.playingUtteranceId == utteranceId) { stopPlayback(); return }
    stopPlayback()
    loadingClip?.cancel()
    loadingClip = viewModelScope.launch {
      val local = repo.localRecordingFile(utteranceId)
      if (local.exists()) { playLocalFile(utteranceId, local); return@launch }
      repo.downloadUtteranceAudio(utteranceId)
        .onSuccess { playLocalFile(utteranceId, it) }
        .onFailure { _state.value = _state.value.copy(error = "Recording not available to play back.") }
    }
  }

  private fun playLocalFile(utteranceId: String, file: java.io.File) {
    val mp = MediaPlayer()
    try {
      mp.apply {
        setDataSource(file.absolutePath)
        // stopPlayback nulls mediaPlayer, which also ends the polling loop below.
        setOnCompletionListener { stopPlayback() }
        setOnErrorListener { _, what, extra ->
          _state.value = _state.value.copy(error = "Playback failed (code $what/$extra).")
          stopPlayback()
          // Returning true marks the error handled, so the completion listener is not also called.
          true
        }
        prepare()
        start()
      }
      // The player is stored only after start succeeds, so a failure leaves mediaPlayer untouched
      // and the catch releases mp itself.
      mediaPlayer = mp
      _state.value = _state.value.copy(playingUtteranceId = utteranceId, playbackPositionMs = 0, playbackDurationMs = mp.duration)
      viewModelScope.launch {
        // The identity check ends this loop once another player replaces this one or stopPlayback
        // clears it; the 200 ms delay gives five position updates per second.
        while (mediaPlayer === mp) {
          _state.value = _state.value.copy(playbackPositionMs = mp.currentPosition)
          kotlinx.coroutines.delay(200)
        }
      }
    } catch (e: Exception) {
      mp.release()
      _state.value = _state.value.copy(error = "Could not play recording: ${e.message}")
    }
  }

  fun seekPlaybackTo(ms: Int) {
    mediaPlayer?.let {
      it.seekTo(ms)
      // The position is set to the requested value at once rather than read back; with no player
      // the call does nothing.
      _state.value = _state.value.copy(playbackPositionMs = ms)
    }
  }

  private fun stopPlayback() {
    // stop can throw IllegalStateException in some player states, so it is caught and release
    // still runs.
    mediaPlayer?.let { try { it.stop() } catch (_: IllegalStateException) {} ; it.release() }
    mediaPlayer = null
    _state.value = _state.value.copy(playingUtteranceId = null, playbackPositionMs = 0, playbackDurationMs = 0)
  }

  override fun onCleared() {
    stopPlayback()
    super.onCleared()
  }
}
