/*
 * Shows and edits what SettingsViewModel.state holds: the signed-in username, the base URL, the
 * API key and a saved flag. The two fields hold no local copy. Each keystroke goes to
 * onBaseUrlChanged or onApiKeyChanged, and the field only shows the change once the ViewModel
 * updates state. Save and Log out call save and logout directly, with no confirmation. load is
 * requested when the screen enters composition.
 */
package `in`.norratec.my2ndbrain.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The signed-in user, the server's address and API key, and Log out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: SettingsViewModel) {
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so load runs when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    Scaffold(topBar = { TopAppBar(title = { Text("Settings") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Signed in as ${state.username}", style = MaterialTheme.typography.titleMedium)
            // value is state.baseUrl itself. If onBaseUrlChanged does not update state, typing
            // shows no change.
            OutlinedTextField(
                value = state.baseUrl,
                onValueChange = viewModel::onBaseUrlChanged,
                label = { Text("Base URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.apiKey,
                onValueChange = viewModel::onApiKeyChanged,
                label = { Text("API key") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = viewModel::save) { Text("Save") }
                // The note shows for as long as state.saved is true.
                if (state.saved) Text("  Saved", color = MaterialTheme.colorScheme.primary)
            }
            OutlinedButton(onClick = viewModel::logout) { Text("Log out") }
        }
    }
}
