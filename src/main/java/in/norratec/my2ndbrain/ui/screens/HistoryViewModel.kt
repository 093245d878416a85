/*
 * Holds the session history for HistoryScreen and fetches it through BrainRepository. Loading,
 * sessions and error are all published in one StateFlow.
 */
package `in`.norratec.my2ndbrain.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `in`.norratec.my2ndbrain.data.repo.BrainRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = BrainRepository(app)

    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()

    /** The sessions already shown stay while the list reloads, and after a failure. */
    fun load() {
        // Set before the coroutine starts, so the spinner shows at once and a stale error
        // disappears.
        _state.value = _state.value.copy(loading = true, error = null)
        // On failure, error takes the exception's message. If that message is null, no error text
        // is shown at all.
        viewModelScope.launch {
            repo.listSessions()
                .onSuccess { _state.value = _state.value.copy(loading = false, sessions = it) }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.message) }
        }
    }
}
