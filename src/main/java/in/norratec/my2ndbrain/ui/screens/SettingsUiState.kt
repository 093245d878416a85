/*
 * Holds the settings screen's editable connection fields and a saved flag.
 */
package `in`.norratec.my2ndbrain.ui.screens

data class SettingsUiState(
    val baseUrl: String = "",
    val apiKey: String = "",
    val username: String = "",
    val saved: Boolean = false,
)
