/*
 * Drives a chat with the repository and publishes each change as a single ChatUiState stream. send
 * first appends the user's message and sets sending, then launches the repository call. When the
 * call returns it appends the reply or stores an error, and sending is cleared in both cases. The
 * lists below pair display labels with scope values and with canned prompts.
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

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = BrainRepository(app)

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    fun setScope(scope: String) {
        _state.value = _state.value.copy(scope = scope)
    }

    fun send(message: String) {
        // Blank text, or a send while one is still in flight, is ignored.
        if (message.isBlank() || _state.value.sending) return
        // Read before launch, so changing scope mid-request leaves this call's scope unchanged.
        val scope = _state.value.scope
        _state.value = _state.value.copy(
            messages = _state.value.messages + ChatMessage(message, isUser = true),
            sending = true,
            error = null,
        )
        viewModelScope.launch {
            repo.chat(message, scope)
                .onSuccess { reply ->
                    _state.value = _state.value.copy(
                        messages = _state.value.messages + ChatMessage(reply, isUser = false),
                        sending = false,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(sending = false, error = e.message ?: "Chat failed")
                }
        }
    }
}

/**
 * The second value of each option is what setScope stores and send passes to the repository.
 */
val CHAT_SCOPES = listOf(
    ChatScopeOption("1 hour", "1h"),
    ChatScopeOption("6 hours", "6h"),
    ChatScopeOption("12 hours", "12h"),
    ChatScopeOption("1 day", "1d"),
    ChatScopeOption("1 week", "1w"),
    ChatScopeOption("1 month", "1m"),
    ChatScopeOption("All", "all"),
)

/**
 * Pairs of button label and full prompt text.
 */
val CHAT_QUICK_ACTIONS = listOf(
    "Summarize" to "Summarize what I've recorded in this time range.",
    "Key points" to "What are the key points or action items from this time range?",
    "What did I discuss?" to "What did I discuss in this time range?",
)
