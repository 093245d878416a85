package `in`.norratec.my2ndbrain.ui.screens

/**
 * A time scope the chat can be asked over: the label shown, and the value sent to repo.chat.
 */
data class ChatScopeOption(
    val label: String,
    val value: String,
)
