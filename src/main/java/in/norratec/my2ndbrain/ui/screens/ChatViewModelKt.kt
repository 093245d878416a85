@file:JvmName("ChatViewModelKt")

package `in`.norratec.my2ndbrain.ui.screens

/**
 * Label paired with the scope value sent to repo.chat; ChatUiState starts at "1d".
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
 * Button label to prompt text; each prompt refers to the selected time range.
 */
val CHAT_QUICK_ACTIONS = listOf(
    "Summarize" to "Summarize what I've recorded in this time range.",
    "Key points" to "What are the key points or action items from this time range?",
    "What did I discuss?" to "What did I discuss in this time range?",
)
