/*
 * Backs the settings screen: load() copies the stored base URL, API key and username into one
 * observable state, the change handlers edit that state in memory only, and save() writes the
 * trimmed values back to SettingsStore before marking the state saved.
 */
package `in`.norratec.my2ndbrain.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `in`.norratec.my2ndbrain.data.local.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = SettingsStore(app)
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Replaces the whole state, so saved goes back to false; username is read once from its flow,
     * not followed.
     */
    fun load() {
        viewModelScope.launch {
            val baseUrl = settings.currentBaseUrl()
            val apiKey = settings.currentApiKey()
            val username = settings.usernameFlow.first()
            _state.value = SettingsUiState(baseUrl = baseUrl, apiKey = apiKey, username = username)
        }
    }

    fun logout() {
        viewModelScope.launch { settings.clearSession() }
    }

    fun onBaseUrlChanged(value: String) {
        _state.value = _state.value.copy(baseUrl = value)
    }

    fun onApiKeyChanged(value: String) {
        _state.value = _state.value.copy(apiKey = value)
    }

    fun save() {
        viewModelScope.launch {
            settings.setBaseUrl(_state.value.baseUrl.trim())
            settings.setApiKey(_state.value.apiKey.trim())
            // Set only after both writes finish; the state itself keeps the untrimmed text.
            _state.value = _state.value.copy(saved = true)
        }
    }
}
