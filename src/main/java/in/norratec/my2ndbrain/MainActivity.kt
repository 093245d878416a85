/*
 * Chooses the first screen from whether an auth token is stored. MainActivity sets up a themed
 * full-screen surface and hands over to MyApp. MyApp reads the token flow from SettingsStore and
 * shows a spinner, the login screen or the main navigation. Nothing navigates from login to the
 * app directly; the screen is redrawn whenever the token flow emits a new value.
 */
package `in`.norratec.my2ndbrain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.norratec.my2ndbrain.data.local.SettingsStore
import `in`.norratec.my2ndbrain.ui.AppNavHost
import `in`.norratec.my2ndbrain.ui.screens.LoginScreen
import `in`.norratec.my2ndbrain.ui.screens.LoginViewModel
import `in`.norratec.my2ndbrain.ui.theme.My2ndBrainTheme
import kotlinx.coroutines.flow.map

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            My2ndBrainTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MyApp()
                }
            }
        }
    }
}

@Composable
fun MyApp() {
    val context = LocalContext.current
    // Kept across recompositions so one SettingsStore serves this composition instead of a new one
    // on every redraw.
    val store = remember { SettingsStore(context) }

    // null until the stored auth token has been read
    val isLoggedIn by store.authTokenFlow.map { !it.isNullOrBlank() }
        .collectAsState(initial = null)

    when (isLoggedIn) {
        null -> {
            Box(Modifier.fillMaxSize()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
        // A missing, empty or whitespace-only token such as "  " maps to false and shows the login
        // screen.
        false -> {
            // Scoped to the activity as the nearest ViewModelStoreOwner, so login state survives
            // configuration changes such as rotation.
            val loginViewModel: LoginViewModel = viewModel()
            LoginScreen(viewModel = loginViewModel)
        }
        true -> AppNavHost()
    }
}
