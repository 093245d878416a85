/*
 * Draws the chat as a column with five parts: a scrolling row of scope chips, a row of
 * quick-action chips, the message list, any error, and an input row. Everything shown comes from
 * ChatViewModel.state. The screen keeps only the draft text itself and passes taps on to setScope
 * and send. The selected chip is the one whose value equals state.scope, so the scope is held by
 * the ViewModel, not here. While state.sending is true, the Send button is replaced by a small
 * spinner.
 */
package `in`.norratec.my2ndbrain.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Questions over the recordings of a chosen time scope. A quick action sends its prompt at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: ChatViewModel) {
    val state by viewModel.state.collectAsState()
    // rememberSaveable keeps the draft across rotation. It is cleared the moment Send is tapped,
    // not when a reply arrives.
    var input by rememberSaveable { mutableStateOf("") }

    Scaffold(topBar = { TopAppBar(title = { Text("Chat") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // Scrolls sideways, so any number of scopes fits on one line without wrapping.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip counts as selected only when its value equals state.scope exactly. If
                // state.scope matches no option, no chip is highlighted.
                CHAT_SCOPES.forEach { option ->
                    FilterChip(
                        selected = state.scope == option.value,
                        onClick = { viewModel.setScope(option.value) },
                        label = { Text(option.label) },
                    )
                }
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each entry is destructured into label and prompt, and tapping it sends the
                // prompt at once. The typed draft is left untouched.
                CHAT_QUICK_ACTIONS.forEach { (label, prompt) ->
                    AssistChip(onClick = { viewModel.send(prompt) }, label = { Text(label) })
                }
            }
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives the list all the height left over after the chips, error and input
            // row. This keeps the input row pinned to the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // No key is given, so messages are tracked by their position in the list.
                items(state.messages) { message -> MessageBubble(message) }
            }
            // The error line sits between the messages and the input, and disappears when error is
            // null.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text("Ask about your notes") },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Only the Send button is swapped for the spinner; the quick-action chips above
                // stay tappable while a reply is pending.
                if (state.sending) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    // No blank check happens here. The text goes to send exactly as typed, and the
                    // field is cleared right after.
                    Button(onClick = { viewModel.send(input); input = "" }) { Text("Send") }
                }
            }
        }
    }
}

/** The user's messages on the right in the primary colour, replies on the left. */
@Composable
private fun MessageBubble(message: ChatMessage) {
    // fillMaxWidth lets End or Start push the card to an edge. Without it the row would wrap the
    // card, and both sides would sit in the same place.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start,
    ) {
        Card(
            colors = if (message.isUser) {
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                // Replies use the theme's default card colours.
                CardDefaults.cardColors()
            },
        ) {
            Text(message.text, modifier = Modifier.padding(12.dp))
        }
    }
}
