/*
 * Runs login and register through BrainRepository one at a time, and publishes busy and error for
 * LoginScreen.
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

/**
 * Success only saves the session: MyApp shows the app once the stored token appears.
 */
class LoginViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = BrainRepository(app)

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun login(username: String, password: String) = submit { repo.login(username, password) }

    fun register(username: String, password: String) = submit { repo.register(username, password) }

    private fun submit(call: suspend () -> Result<Unit>) {
        // Drops a call while another request is still running.
        if (_state.value.busy) return
        // A fresh state also wipes the previous error as the new request begins.
        _state.value = LoginUiState(busy = true)
        viewModelScope.launch {
            val result = call()
            // Ends busy in every case. A success leaves error null. A failure with no message
            // shows "Request failed".
            _state.value = LoginUiState(error = result.exceptionOrNull()?.let { it.message ?: "Request failed" })
        }
    }
}
