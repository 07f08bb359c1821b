/*
 * Wraps a DrawerState as a suspend function value that opens the drawer when a coroutine invokes
 * it.
 */
package net.lanridex.connect

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerAction(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
        override suspend operator fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
