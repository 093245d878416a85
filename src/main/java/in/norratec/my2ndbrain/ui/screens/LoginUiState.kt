package `in`.norratec.my2ndbrain.ui.screens

/**
 * busy blocks another request until the current one ends; error holds the last failure's message.
 */
data class LoginUiState(
    val busy: Boolean = false,
    val error: String? = null,
)
