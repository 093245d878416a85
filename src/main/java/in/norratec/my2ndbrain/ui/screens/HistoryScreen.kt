/*
 * Lists the user's past sessions as clickable cards and passes the tapped session's id to
 * onOpenSession. A load is requested when the screen enters composition. The spinner, error, empty
 * message and list all follow HistoryViewModel.state. Each card shows created_at exactly as the
 * server sent it, plus the language label and the utterance count.
 */
package `in`.norratec.my2ndbrain.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `in`.norratec.my2ndbrain.util.Languages

/** Past sessions from the server, newest first as it sends them; a tap opens one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(viewModel: HistoryViewModel, onOpenSession: (String) -> Unit) {
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so load runs each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    Scaffold(topBar = { TopAppBar(title = { Text("History") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // The spinner and the list can show together, because earlier sessions remain during a
            // reload.
            if (state.loading) CircularProgressIndicator()
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The empty message needs all three conditions: not loading, no error, and an empty
            // list.
            if (!state.loading && state.error == null && state.sessions.isEmpty()) {
                Text("No sessions yet.")
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by session_id keeps each card's identity across reloads. LazyColumn
                // throws if two items share a key, so ids must be unique.
                items(state.sessions, key = { it.session_id }) { session ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenSession(session.session_id) },
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(session.created_at, style = MaterialTheme.typography.titleSmall)
                            // An unknown language code is shown as the code itself: "hi" gives
                            // "Hindi · 4 utterances", while "xx" gives "xx · 4 utterances".
                            Text(
                                "${Languages.labelFor(session.language)} · ${session.utterance_count} utterances",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
