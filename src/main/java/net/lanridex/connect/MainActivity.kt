/*
 * Hosts the Compose UI inside a modal drawer and wires it to a MainViewModel from its factory; the
 * ViewModel outlives activity recreation. The VPN consent launcher is registered as a field,
 * because activity result registration must happen before the activity starts. onCreate hands that
 * launcher to the model, and the consent result comes back through onVpnPermissionResult.
 */
package net.lanridex.connect

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private lateinit var vm: MainViewModel

    // The system's VPN consent screen answers here.
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only RESULT_OK counts as consent; a cancel or any other code is passed on as a refusal.
        vm.onVpnPermissionResult(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm = ViewModelProvider(this, MainViewModel.Factory(application))[MainViewModel::class.java]
        vm.attachVpnLauncher(vpnPermission::launch)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Accent)) {
                val drawerState = rememberDrawerState(DrawerValue.Closed)
                val scope = rememberCoroutineScope()
                ModalNavigationDrawer(
                    drawerContent = { ModalDrawerSheet { DrawerSheetContent(this@MainActivity) } },
                    drawerState = drawerState
                ) {
                    // collectAsState turns the model's flow into Compose state, so each new state
                    // emitted recomposes the main content.
                    MainAppContentLambda(vm, scope, drawerState, vm.uiState.collectAsState())()
                }
            }
        }
    }
}
