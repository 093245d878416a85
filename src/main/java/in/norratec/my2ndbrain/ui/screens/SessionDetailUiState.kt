package `in`.norratec.my2ndbrain.ui.screens

import `in`.norratec.my2ndbrain.data.remote.SessionDetail

/**
 * detail stays null until the session loads; the playback fields describe the one utterance
 * playing, if any.
 */
data class SessionDetailUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val detail: SessionDetail? = null,
    val playingUtteranceId: String? = null,
    val playbackPositionMs: Int = 0,
    val playbackDurationMs: Int = 0,
)
