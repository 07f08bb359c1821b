/*
 * Draws the main screen from a UiState snapshot and sends taps back through callbacks. Its only
 * local state is whether the server picker dialog is open. The status label and the main button
 * both follow connectionState. The bottom card shows the selected server and opens the picker, and
 * picking a row calls onSelectServer and then closes the dialog. DrawerItem, ServerFlag and
 * PingTag are standalone pieces for a drawer row, a server's colour dot and a ping label.
 */
package net.lanridex.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared accent colour; MainActivity also uses it as the theme's primary colour.
 */
internal val Accent = Color(0xFF00E5FF)

@Composable
fun AppScreen(
    state: UiState,
    onMainAction: () -> Unit,
    onSelectServer: (VpnServer) -> Unit,
    onOpenDrawer: () -> Unit
) {
    // remember keeps the dialog flag only across recompositions, so an open picker does not
    // survive activity recreation.
    var choosing by remember { mutableStateOf(false) }
    // The button's colour and its label both depend only on this flag, so while CONNECTING the
    // button still looks like the connect button.
    val connected = state.connectionState == ConnectionState.CONNECTED
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1220)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconButton(onClick = onOpenDrawer, modifier = Modifier.align(Alignment.Start)) {
            Icon(Icons.Default.Menu, "القائمة", tint = Color.White)
        }
        // Together with the spacer below the button, this splits the free height equally, which
        // centres the status block between the menu and the server card.
        Spacer(Modifier.weight(1f))
        // The when covers all three enum values, so adding a state breaks compilation here until
        // the new state gets a label.
        Text(
            when (state.connectionState) {
                ConnectionState.DISCONNECTED -> "غير متصل"
                ConnectionState.CONNECTING -> "جارٍ الاتصال..."
                ConnectionState.CONNECTED -> "متصل"
            },
            color = Accent, fontSize = 22.sp, fontWeight = FontWeight.Bold
        )
        Text(state.uptime, color = Color.White, fontSize = 36.sp)
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = onMainAction,
            modifier = Modifier.size(160.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (connected) Color(0xFFD32F2F) else Accent,
                contentColor = if (connected) Color.White else Color.Black
            )
        ) {
            Text(if (connected) "قطع الاتصال" else "اتصال", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.weight(1f))
        // ServerDialogItemContent returns a composable lambda, and the trailing () runs it inside
        // the Box. Tapping the card only opens the picker.
        Box(
            Modifier.fillMaxWidth().background(Color.White.copy(0.08f), RoundedCornerShape(16.dp))
                .clickable { choosing = true }
        ) { ServerDialogItemContent(state.selectedServer)() }
    }
    // The dialog is emitted after the Column so it draws on top of the screen. It has an empty
    // confirm button, so it closes only when dismissed or when a row is picked.
    if (choosing) {
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = {},
            title = { Text("اختر السيرفر", color = Color.White) },
            text = {
                Column {
                    // Each row calls onSelectServer before it closes the dialog, and that callback
                    // decides whether the choice applies; MainActivityTest expects the choice to
                    // be ignored while connected.
                    state.availableServers.forEach { server ->
                        Box(Modifier.clickable { onSelectServer(server); choosing = false }) {
                            ServerDialogItemContent(server)()
                        }
                    }
                }
            }
        )
    }
}

@Composable
fun DrawerItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = Accent)
        Spacer(Modifier.width(16.dp))
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

/** A solid circle in the server's colour stands in for its flag. */
@Composable
fun ServerFlag(server: VpnServer) {
    Box(Modifier.size(32.dp).background(server.flag, CircleShape))
}

@Composable
fun PingTag(ping: Int) {
    // A negative ping, which marks a failed probe, shows dashes instead of a number; a ping of
    // zero still prints as 0 ms.
    Text(if (ping < 0) "--" else "$ping ms", color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
