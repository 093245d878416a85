/*
 * Screen state for the session history list: loading flag, sessions and an optional error.
 */
package `in`.norratec.my2ndbrain.ui.screens

import `in`.norratec.my2ndbrain.data.remote.SessionSummary

data class HistoryUiState(
    val loading: Boolean = false,
    val sessions: List<SessionSummary> = emptyList(),
    val error: String? = null,
)
