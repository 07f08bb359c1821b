/*
 * Renders AppScreen from the current UiState. It passes view model method references for the main
 * action and for server selection, and opens the drawer by launching OpenDrawerAction in the
 * supplied scope.
 */
package net.lanridex.connect

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainAppContentLambda(
    private val vm: MainViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val uiStateDelegate: State<UiState>
) {
    @Composable
    operator fun invoke() {
        // Reading the State here lets Compose recompose this content whenever the state changes.
        val state by uiStateDelegate
        AppScreen(
            state = state,
            onMainAction = vm::onMainAction,
            onSelectServer = vm::selectServer,
            onOpenDrawer = { scope.launch(block = OpenDrawerAction(drawerState)) }
        )
    }
}
