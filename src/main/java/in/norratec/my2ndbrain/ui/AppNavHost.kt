/*
 * Builds the navigation graph for the signed-in app, starting at the Record route. Each route
 * draws one screen and gets its ViewModel from viewModel(), which NavHost scopes to that route's
 * back-stack entry. So a screen's state lives only as long as its entry. History turns a tapped
 * session's id into the session-detail route, and that screen reads the id back out of the route's
 * arguments.
 */
package `in`.norratec.my2ndbrain.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import `in`.norratec.my2ndbrain.ui.screens.ChatScreen
import `in`.norratec.my2ndbrain.ui.screens.HistoryScreen
import `in`.norratec.my2ndbrain.ui.screens.RecordScreen
import `in`.norratec.my2ndbrain.ui.screens.SessionDetailScreen
import `in`.norratec.my2ndbrain.ui.screens.SettingsScreen

/** The signed-in app: the Record screen, and the screens it opens. */
@Composable
fun AppNavHost() {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = Routes.RECORD) {
        composable(Routes.RECORD) {
            RecordScreen(
                viewModel = viewModel(),
                onOpenHistory = { nav.navigate(Routes.HISTORY) },
                onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                onOpenChat = { nav.navigate(Routes.CHAT) },
            )
        }
        composable(Routes.CHAT) { ChatScreen(viewModel = viewModel()) }
        composable(Routes.HISTORY) {
            HistoryScreen(viewModel = viewModel(), onOpenSession = { nav.navigate(Routes.sessionDetail(it)) })
        }
        // The id is read from the sessionId argument by name. If the argument is missing, the
        // screen gets an empty string.
        composable(Routes.SESSION_DETAIL) { entry ->
            SessionDetailScreen(
                viewModel = viewModel(),
                sessionId = entry.arguments?.getString("sessionId").orEmpty(),
            )
        }
        composable(Routes.SETTINGS) { SettingsScreen(viewModel = viewModel()) }
    }
}
