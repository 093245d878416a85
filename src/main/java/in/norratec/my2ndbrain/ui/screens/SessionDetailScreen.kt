/*
 * Shows one session: a header with its created_at string and language label, then one card per
 * utterance. Each card has the corrected transcript and a play or stop button. Loading is started
 * by sessionId, and everything drawn comes from SessionDetailViewModel.state. Only the utterance
 * whose id equals playingUtteranceId shows the stop icon. While its duration is above 0, that
 * utterance also shows a seek slider tied to the playback position.
 */
package `in`.norratec.my2ndbrain.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `in`.norratec.my2ndbrain.util.Languages

/** One session's utterances in order, each with its transcript and playback. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionDetailScreen(viewModel: SessionDetailViewModel, sessionId: String) {
    val state by viewModel.state.collectAsState()
    // Keyed on sessionId, so load runs again only when the id changes. An empty id from the route
    // is passed to load as is.
    LaunchedEffect(sessionId) { viewModel.load(sessionId) }

    Scaffold(topBar = { TopAppBar(title = { Text("Session") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            if (state.loading) CircularProgressIndicator()
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The header and list appear only once detail is non-null.
            state.detail?.let { detail ->
                Text(
                    "${detail.created_at} · ${Languages.labelFor(detail.language)}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys are utterance ids, which must be unique within a session, or LazyColumn
                    // throws.
                    items(detail.utterances, key = { it.utterance_id }) { u ->
                        val playing = state.playingUtteranceId == u.utterance_id
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Only the corrected transcript is shown; raw_transcript is
                                    // not displayed.
                                    Text(u.corrected_transcript, modifier = Modifier.weight(1f))
                                    // Play and Stop are the same button, and both call
                                    // togglePlayback with this utterance's id.
                                    IconButton(onClick = { viewModel.togglePlayback(u.utterance_id) }) {
                                        Icon(
                                            imageVector = if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                                            contentDescription = if (playing) "Stop" else "Play",
                                        )
                                    }
                                }
                                // The slider needs a positive duration, because with 0 its range
                                // would collapse to 0f..0f.
                                if (playing && state.playbackDurationMs > 0) {
                                    // The position is clamped into the range, so a position of
                                    // 5200 with a 5000 ms duration is drawn at 5000. A drag sends
                                    // the float truncated to whole milliseconds to seekPlaybackTo.
                                    Slider(
                                        value = state.playbackPositionMs.toFloat()
                                            .coerceIn(0f, state.playbackDurationMs.toFloat()),
                                        onValueChange = { viewModel.seekPlaybackTo(it.toInt()) },
                                        valueRange = 0f..state.playbackDurationMs.toFloat(),
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
