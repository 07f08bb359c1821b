package net.lanridex.connect

import androidx.compose.ui.graphics.Color

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

/** [flag] is the colour that ServerFlag shows for the server; [ping] is its last probe in ms, -1 if it failed. */
data class VpnServer(
    val country: String,
    val location: String,
    val baseUrl: String,
    val apiAuth: String,
    val ping: Int = 0,
    val flag: Color = Color.Gray
)

private const val API_AUTH = "Bearer lanridex-provision"

data class UiState(
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val availableServers: List<VpnServer> = listOf(
        VpnServer("ألمانيا", "فرانكفورت", "http://vpn-1.lanridex.example:8000", API_AUTH, flag = Color(0xFFFFC107)),
        VpnServer("هولندا", "أمستردام", "http://vpn-2.lanridex.example:888", API_AUTH, flag = Color(0xFFFF5722)),
        VpnServer("فرنسا", "باريس", "http://vpn-3.lanridex.example:888", API_AUTH, flag = Color(0xFF2979FF))
    ),
    val selectedServer: VpnServer = availableServers.first(),
    val uptime: String = "00:00:00"
)
