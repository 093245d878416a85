package `in`.norratec.my2ndbrain.ui.screens

/**
 * send clears error, and sending blocks another send until the reply or failure.
 */
data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    /** Selected time scope value ("1h".."1m"|"all"). */
    val scope: String = "1d",
    val sending: Boolean = false,
    val error: String? = null,
)
