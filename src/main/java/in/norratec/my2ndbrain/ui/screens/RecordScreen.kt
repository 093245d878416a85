/*
 * Renders the recording screen by collecting the view model's state flow and redrawing from each
 * snapshot, while every user action (start, pause or resume, stop, language choice, playback
 * toggle, seek) goes back to the view model as a call. Recording starts only once RECORD_AUDIO is
 * granted. Otherwise the tap opens the system permission request, and the user has to tap again
 * after granting. The single isRecording flag drives the keep-screen-on window flag, the pulse
 * ring, the level meter and the Stop button. Only DONE utterances are listed, and only the card
 * whose localId matches playingLocalId shows a seek bar.
 */
package `in`.norratec.my2ndbrain.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import `in`.norratec.my2ndbrain.util.Languages

/**
 * Main recording surface: language picker, a big record/pause button with a
 * stop button, a live mic level meter and the list of finished utterances,
 * each of which can be played back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordScreen(
    viewModel: RecordingViewModel,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenChat: () -> Unit,
) {
    // Used for the permission checks and the window flags, and passed into the view model's start,
    // pause and stop calls.
    val context = LocalContext.current
    // Each new value emitted by the flow recomposes the whole screen from that snapshot.
    val state by viewModel.state.collectAsState()

    // Read once when first composed. After that it changes only through the launcher callback, so
    // a grant or revoke made outside this screen is not seen until the composable is recreated.
    var hasAudioPerm by remember { mutableStateOf(hasRecordAudioPermission(context)) }
    // The callback only records the result. It does not start recording, so a fresh grant still
    // needs another tap on the record button.
    val audioPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted -> hasAudioPerm = granted }

    // Notification permission is optional; the result is ignored.
    val notifPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { /* no-op */ }

    // Keep the screen on while recording. The flag is cleared when recording
    // stops and when this screen leaves the composition.
    DisposableEffect(state.isRecording) {
        // If the composition's context is not an Activity, the safe cast yields null and the flag
        // is neither set nor cleared.
        val activity = context as? Activity
        // The effect is keyed on isRecording, so each change first runs the previous onDispose and
        // then this body with the new value.
        if (state.isRecording) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Runs both when isRecording changes and when the screen leaves composition, so the flag
        // can't outlive the screen.
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Record") },
                actions = {
                    IconButton(onClick = onOpenChat) {
                        Icon(Icons.Filled.Chat, contentDescription = "Chat")
                    }
                    IconButton(onClick = onOpenHistory) {
                        Icon(Icons.Filled.History, contentDescription = "History")
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // hasNotificationPermission already returns true below API 33, so the SDK test only
            // repeats that guard. While the permission stays denied, the branch stays in
            // composition, so the request is not repeated on recomposition.
            if (!hasNotificationPermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                LaunchedEffectRequestNotifPermission(notifPermLauncher)
            }

            // The banner queries PowerManager itself and composes nothing when the app is already
            // exempt.
            BatteryOptimizationBanner(context = context)

            Spacer(Modifier.height(12.dp))
            // Disabled while recording so the language can't change mid-session; the stored code
            // is what onStart passes to viewModel.start.
            LanguageDropdown(
                selectedCode = state.language,
                enabled = !state.isRecording,
                onSelected = { viewModel.setLanguage(it) },
            )

            Spacer(Modifier.height(16.dp))

            // Progress shown while the finished session is being compiled into a note.
            if (state.isStopping) {
                FinalizingIndicator()
                Spacer(Modifier.height(12.dp))
            }

            // ── Big record + pause + stop controls ──
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The big button calls onStart when idle and onTogglePause while recording, and
                // Stop is a separate button.
                RecordingControlCluster(
                    isRecording = state.isRecording,
                    isPaused = state.isPaused,
                    onStart = {
                        if (hasAudioPerm) viewModel.start(context, state.language)
                        else audioPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    onTogglePause = { viewModel.togglePause(context) },
                    onStop = { viewModel.stop(context) },
                )
            }

            // Stays visible while paused but is drawn flat and in the outline colour, because
            // active is false.
            if (state.isRecording) {
                Spacer(Modifier.height(12.dp))
                EqualizerMeter(
                    level = state.micLevel,
                    active = !state.isPaused,
                )
            }

            state.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            // Recomputed on every recomposition, so utterances in any status other than DONE are
            // hidden until they finish.
            val doneUtterances = state.utterances.filter { it.status == UtteranceStatus.DONE }
            if (doneUtterances.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Text("Transcript", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // Keying items by localId keeps each card tied to its utterance as the list grows.
                // Two utterances with the same localId would make LazyColumn throw on the
                // duplicate key.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every card gets the same playback position and duration. Only the card whose
                    // id matches playingLocalId shows them.
                    items(doneUtterances, key = { it.localId }) { u ->
                        UtteranceCard(
                            model = u,
                            isPlaying = state.playingLocalId == u.localId,
                            onPlayToggle = { viewModel.togglePlay(u) },
                            playbackPositionMs = state.playbackPositionMs,
                            playbackDurationMs = state.playbackDurationMs,
                            onSeek = { ms -> viewModel.seek(u, ms) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps two flags to three looks: idle shows a mic on the primary colour, paused shows a play arrow
 * on primary, and recording unpaused shows a pause icon on the error colour with the pulse ring.
 * isPaused has no effect while not recording.
 */
@Composable
private fun RecordingControlCluster(
    isRecording: Boolean,
    isPaused: Boolean,
    onStart: () -> Unit,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(140.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (isRecording && !isPaused) {
                PulseRing()
            }
            // The ring starts at the button's 96dp and scales to 1.6×, or 153.6dp, past this 140dp
            // box. Scale changes only drawing, not layout, so the ring overflows without moving
            // the button.
            FilledIconButton(
                onClick = { (if (isRecording) onTogglePause else onStart)() },
                modifier = Modifier.size(96.dp),
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = if (isRecording && !isPaused)
                        MaterialTheme.colorScheme.error
                    else
                        MaterialTheme.colorScheme.primary,
                ),
            ) {
                // !isRecording is tested first in each when, so a stale isPaused value never
                // changes the idle icon, description or caption.
                Icon(
                    imageVector = when {
                        !isRecording -> Icons.Filled.Mic
                        isPaused -> Icons.Filled.PlayArrow
                        else -> Icons.Filled.Pause
                    },
                    contentDescription = when {
                        !isRecording -> "Start recording"
                        isPaused -> "Resume recording"
                        else -> "Pause recording"
                    },
                    modifier = Modifier.size(40.dp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = when {
                !isRecording -> "Tap to start recording"
                isPaused -> "Paused — tap to resume"
                else -> "Recording…"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Stop exists only during a session, paused or not, so it can end a paused recording
        // directly.
        if (isRecording) {
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onStop,
                modifier = Modifier.width(180.dp).height(48.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("Stop")
            }
        }
    }
}

/**
 * Scale and fade share one infinite transition with the same 1400ms linear tween, so they stay in
 * step. At 700ms the ring is at 1.3× scale with alpha 0.225, and each cycle restarts from 1× at
 * alpha 0.45.
 */
@Composable
private fun PulseRing() {
    val transition = rememberInfiniteTransition(label = "recordPulse")
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = LinearEasing),
        ),
        label = "pulseScale",
    )
    val alpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = LinearEasing),
        ),
        label = "pulseAlpha",
    )
    Box(
        modifier = Modifier
            .size(96.dp)
            .scale(scale)
            .background(
                color = MaterialTheme.colorScheme.error.copy(alpha = alpha),
                shape = CircleShape,
            ),
    )
}

/**
 * Twelve fixed multipliers turn one level into uneven bars. With level 0.8, the 1.1 bar targets
 * 0.88 of 56dp, or about 49.3dp, and the 0.5 bar targets 0.4, or 22.4dp. Each target is clamped to
 * 0.06..1, so silence leaves 3.36dp stubs and a loud level caps bars at 56dp. When inactive, every
 * bar sits at 0.06.
 */
@Composable
private fun EqualizerMeter(level: Float, active: Boolean) {
    val barHeights = listOf(0.5f, 0.85f, 1.1f, 0.7f, 0.95f, 0.6f, 1f, 0.75f, 0.9f, 0.55f, 1.05f, 0.65f)
    Row(
        modifier = Modifier
            .height(56.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        barHeights.forEach { mult ->
            val target = if (active) (mult * level).coerceIn(0.06f, 1f) else 0.06f
            // The list always has twelve entries, so the number of animateDpAsState calls is
            // stable across recompositions. The 120ms tween smooths the jumps between successive
            // level readings.
            val height by animateDpAsState(
                targetValue = (56f * target).dp,
                animationSpec = tween(120),
                label = "eqBar",
            )
            // weight(1f) gives every bar an equal share of the width left after the 4dp gaps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(height)
                    .background(
                        color = if (active) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline,
                        shape = RoundedCornerShape(4.dp),
                    ),
            )
        }
    }
}

/**
 * Shown only while state.isStopping is true, above the controls.
 */
@Composable
private fun FinalizingIndicator() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.width(16.dp).height(16.dp),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
        Text("Compiling your note…", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows one finished utterance with optional playback. The play button appears only when the
 * utterance has a serverUtteranceId, and the seek bar appears only on the playing card once a
 * positive duration is known.
 */
@Composable
private fun UtteranceCard(
    model: UtteranceUiModel,
    isPlaying: Boolean,
    onPlayToggle: () -> Unit,
    playbackPositionMs: Int,
    playbackDurationMs: Int,
    onSeek: (Int) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Prefers the corrected transcript, falls back to the raw one, and shows empty
                // text when both are null.
                val text = model.correctedTranscript ?: model.rawTranscript ?: ""
                Text(text, modifier = Modifier.weight(1f))
                if (model.serverUtteranceId != null) {
                    IconButton(
                        onClick = onPlayToggle,
                        content = {
                            Icon(
                                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (isPlaying) "Pause" else "Play",
                            )
                        },
                    )
                }
            }
            // Seek bar appears only for the chunk currently being played. Range
            // = 0..duration so a drag maps directly to a position in ms.
            if (isPlaying && playbackDurationMs > 0) {
                // The position is clamped into 0..duration so the thumb stays on the track. For
                // example, a duration of 5000 and a position of 5200 draw the thumb at 5000.
                // onValueChange fires continuously while dragging, so a drag to 2500.7 calls
                // onSeek(2500), truncated to an Int.
                Slider(
                    value = playbackPositionMs.toFloat()
                        .coerceIn(0f, playbackDurationMs.toFloat()),
                    onValueChange = { onSeek(it.toInt()) },
                    valueRange = 0f..playbackDurationMs.toFloat(),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

@Composable
private fun LanguageDropdown(
    selectedCode: String,
    enabled: Boolean,
    onSelected: (String) -> Unit,
) {
    // Menu open state is local to this composable and is reset only by a selection or a dismiss.
    var expanded by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = { if (enabled) expanded = true }, enabled = enabled) {
            // The button shows the label Languages returns for the stored code, not the raw code.
            Text(Languages.labelFor(selectedCode))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Selecting an option passes its code up and closes the menu in the same click.
            Languages.ALL.forEach { opt ->
                DropdownMenuItem(
                    text = { Text(opt.label) },
                    onClick = { onSelected(opt.code); expanded = false },
                )
            }
        }
    }
}

/**
 * Banner asking the user to exempt the app from battery optimizations.
 * Hidden when the package is already exempt.
 */
@Composable
private fun BatteryOptimizationBanner(context: Context) {
    // Fetched on every recomposition. The value only feeds the exemption checks below.
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Remembered, and re-read each time the screen resumes, so an exemption granted in the system
    // dialog hides the banner on return.
    var whitelisted by remember { mutableStateOf(pm.isIgnoringBatteryOptimizations(context.packageName)) }
    // The block runs on each ON_RESUME, including the return from the system dialog.
    // onPauseOrDispose must be supplied, but there is nothing to undo.
    LifecycleResumeEffect(Unit) {
        whitelisted = pm.isIgnoringBatteryOptimizations(context.packageName)
        onPauseOrDispose { }
    }
    // Returning early composes nothing, so an exempt app shows no banner and takes up no space.
    if (whitelisted) return
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                "Some phone makers (Xiaomi, Samsung, OnePlus, etc) kill background recording to save battery. " +
                    "Exempt this app to keep recording reliably.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // runCatching swallows a failure from startActivity, such as no activity handling the
            // intent, and leaves the banner up. The re-read below runs before the user has
            // answered the dialog, so the resume effect is what usually hides the banner.
            Button(onClick = {
                runCatching {
                    context.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                }
                whitelisted = pm.isIgnoringBatteryOptimizations(context.packageName)
            }) {
                Text("Allow")
            }
        }
    }
}

/**
 * Compares against PERMISSION_GRANTED, so any other result counts as not granted.
 */
private fun hasRecordAudioPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the check reports it as
 * granted.
 */
private fun hasNotificationPermission(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(
        context, Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * Keyed on Unit, the request launches once each time this composable enters composition, not on
 * every recomposition.
 */
@Composable
private fun LaunchedEffectRequestNotifPermission(launcher: ActivityResultLauncher<String>) {
    LaunchedEffect(Unit) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
