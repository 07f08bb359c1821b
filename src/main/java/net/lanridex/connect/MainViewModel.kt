/*
 * Drives one WireGuard tunnel for the screen and publishes everything the UI shows as a single
 * UiState flow. On creation it checks whether the tunnel is already up, starts a loop that
 * measures TCP reachability of every listed server every five seconds, and restores the last
 * chosen server. Connecting first gets VPN consent through a launcher the UI attaches, then
 * registers the device's public key with the selected server through ApiClient and raises the
 * tunnel with the server's config or one built locally. While connected, a one-second timer keeps
 * the uptime text current; disconnecting stops it and lowers the tunnel.
 */
package net.lanridex.connect

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.BufferedReader
import java.io.StringReader
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * All changes go through update, whose compare-and-set retry keeps parallel ping coroutines
     * from overwriting each other's results.
     */
    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    internal val app: Context = application.applicationContext
    internal val backend = GoBackend(app)
    internal val tunnel = AppTunnel("lord")
    internal val api = ApiClient()
    private var secondsConnected: Long = 0
    private var timerJob: Job? = null
    /**
     * Stays null until attachVpnLauncher runs; if consent is needed before then, connect does
     * nothing and the state is left unchanged.
     */
    private var vpnLauncher: ((Intent) -> Unit)? = null
    private var pingJob: Job? = null

    /**
     * refreshState only launches a coroutine, so restoreLastServer runs against the default
     * UiState server list before the backend state is known.
     */
    init {
        refreshState()
        startLivePingEngine()
        restoreLastServer()
    }

    /**
     * Builds a new MasterKey and encrypted store on every call; if either step throws, a plain
     * private store under another name is used instead, and values written there are read only
     * while that fallback is in use.
     */
    private fun getSecurePrefs(): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                app,
                "lord_vault_v3",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Exception) {
            app.getSharedPreferences("app_settings_backup", Context.MODE_PRIVATE)
        }
    }

    /**
     * Returns the pair derived from the stored private key; a missing or unparsable value produces
     * a new pair, which gives the device a new public key for the next server registration.
     */
    internal fun getOrCreateKeyPair(): KeyPair {
        val prefs = getSecurePrefs()
        val keyBase64 = prefs.getString("secure_p_key_final", null)

        return if (keyBase64 != null) {
            try {
                KeyPair(Key.fromBase64(keyBase64))
            } catch (_: Exception) {
                generateAndSaveKey(prefs)
            }
        } else {
            generateAndSaveKey(prefs)
        }
    }

    private fun generateAndSaveKey(prefs: SharedPreferences): KeyPair {
        val newKey = KeyPair()
        // apply writes in the background, but the new pair is returned and used at once.
        prefs.edit().putString("secure_p_key_final", newKey.privateKey.toBase64()).apply()
        return newKey
    }

    private fun saveLastServer(server: VpnServer) {
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.edit().putString("last_server_url", server.baseUrl).apply()
    }

    private fun restoreLastServer() {
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val savedUrl = prefs.getString("last_server_url", null) ?: return
        // The saved URL is applied only if a server with exactly that baseUrl is still listed;
        // otherwise the default selection stays.
        val matched = _uiState.value.availableServers.firstOrNull { it.baseUrl == savedUrl }
        if (matched != null) {
            _uiState.update { it.copy(selectedServer = matched) }
        }
    }

    // ── محرك الفحص الحي (Socket Direct TCP Probing) ──
    private fun startLivePingEngine() {
        pingJob?.cancel()
        // Each pass starts one child coroutine per server, so probes run in parallel and the
        // five-second delay starts without waiting for them.
        pingJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                _uiState.value.availableServers.forEachIndexed { index, server ->
                    launch {
                        var ms = 0
                        try {
                            val uri = URI(server.baseUrl)
                            val host = uri.host ?: server.baseUrl.replace("http://", "").split(":")[0]

                            // The probed port comes from a substring check, not from the URL's own
                            // port: any URL containing "vpn-1" is probed on 8000, every other URL
                            // on 888.
                            val targetPort = if (server.baseUrl.contains("vpn-1")) 8000 else 888

                            val startTime = System.currentTimeMillis()
                            Socket().use { socket ->
                                socket.connect(InetSocketAddress(host, targetPort), 2000)
                            }
                            // Measures wall time for a TCP connect, including name resolution done
                            // by InetSocketAddress; any failure, including the 2000 ms connect
                            // timeout, records -1.
                            ms = (System.currentTimeMillis() - startTime).toInt()
                        } catch (_: Exception) {
                            ms = -1
                        }

                        _uiState.update { state ->
                            val currentList = state.availableServers.toMutableList()
                            // The index was captured when the probe started; if the list has since
                            // become shorter, the result is dropped instead of writing out of
                            // range.
                            if (index < currentList.size) {
                                val updatedServer = currentList[index].copy(ping = ms)
                                currentList[index] = updatedServer

                                // The selected server is a separate copy, so it is swapped for the
                                // updated entry when baseUrls match, keeping the selected card's
                                // ping current.
                                val currentSelected = if (state.selectedServer.baseUrl == updatedServer.baseUrl) {
                                    updatedServer
                                } else {
                                    state.selectedServer
                                }
                                state.copy(availableServers = currentList, selectedServer = currentSelected)
                            } else state
                        }
                    }
                }
                delay(5000)
            }
        }
    }

    fun attachVpnLauncher(launcher: (Intent) -> Unit) {
        vpnLauncher = launcher
        // Re-checks the tunnel so a UI recreated while the tunnel is up shows CONNECTED; if it is
        // up, the timer restarts from zero.
        refreshState()
    }

    fun onMainAction() {
        // CONNECTING counts as not connected, so a press during an attempt starts another connect.
        if (_uiState.value.connectionState == ConnectionState.CONNECTED) {
            disconnect()
        } else {
            connect()
        }
    }

    fun selectServer(server: VpnServer) {
        // Server changes are ignored unless fully disconnected; the choice is saved to plain
        // preferences.
        if (_uiState.value.connectionState == ConnectionState.DISCONNECTED) {
            _uiState.update { it.copy(selectedServer = server) }
            saveLastServer(server)
        }
    }

    fun onVpnPermissionResult(granted: Boolean) {
        if (granted) {
            connectInternal()
        } else {
            _uiState.update { it.copy(connectionState = ConnectionState.DISCONNECTED) }
        }
    }

    /**
     * Restarts counting from zero; each tick formats the total, e.g. 3725 seconds gives 01:02:05.
     * Hours are not wrapped, so 360000 seconds shows 100:00:00.
     */
    internal fun startTimer() {
        timerJob?.cancel()
        secondsConnected = 0
        timerJob = viewModelScope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(1000)
                secondsConnected++
                val h = secondsConnected / 3600
                val m = (secondsConnected % 3600) / 60
                val s = secondsConnected % 60
                _uiState.update { it.copy(uptime = String.format("%02d:%02d:%02d", h, m, s)) }
            }
        }
    }

    internal fun stopTimer() {
        // secondsConnected is not cleared here; startTimer resets it on the next connect.
        timerJob?.cancel()
        timerJob = null
        _uiState.update { it.copy(uptime = "00:00:00") }
    }

    private fun refreshState() {
        viewModelScope.launch(Dispatchers.IO) {
            // Any error reading the backend counts as DOWN; only UP changes the UI, DOWN leaves
            // the current state as it is.
            val state = try { backend.getState(tunnel) } catch (_: Throwable) { Tunnel.State.DOWN }
            if (state == Tunnel.State.UP) {
                withContext(Dispatchers.Main) {
                    startTimer()
                    _uiState.update { it.copy(connectionState = ConnectionState.CONNECTED) }
                }
            }
        }
    }

    private fun connect() {
        // prepare returns a consent intent when the user has not yet approved this app as a VPN,
        // and null when approval already exists.
        val intent = VpnService.prepare(app)
        if (intent != null) {
            vpnLauncher?.invoke(intent)
        } else {
            connectInternal()
        }
    }

    private fun connectInternal() {
        _uiState.update { it.copy(connectionState = ConnectionState.CONNECTING) }
        viewModelScope.launch(Dispatchers.IO) {
            val server = _uiState.value.selectedServer
            try {
                // The limit covers key lookup, registration, config building and raising the
                // tunnel; its TimeoutCancellationException is an Exception, so a timeout takes the
                // failure path below.
                withTimeout(25_000) {
                    val aid = Settings.Secure.getString(
                        app.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    // The name stays the same across connects on one device: "lord_" plus the
                    // first eight characters of ANDROID_ID.
                    val peerName = "lord_${aid.take(8)}"
                    val savedKey = getOrCreateKeyPair()

                    val res = api.connectWithKey(
                        server.baseUrl,
                        peerName,
                        savedKey.publicKey.toBase64(),
                        server.apiAuth
                    )

                    // نستخدم الإعدادات الجاهزة من الخادم إن وُجدت، وإلا نبنيها محلياً
                    val config = if (res.config.isNotEmpty()) {
                        // The server's text is trimmed and parsed as a full config; a parse error
                        // lands in the catch below.
                        Config.parse(BufferedReader(StringReader(res.config.trim())))
                    } else {
                        buildWireGuardConfig(savedKey, res)
                    }

                    backend.setState(tunnel, Tunnel.State.UP, config)
                    withContext(Dispatchers.Main) {
                        startTimer()
                        _uiState.update { it.copy(connectionState = ConnectionState.CONNECTED) }
                        Toast.makeText(app, "تم الاتصال بسيرفر ${server.country}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Only the message is logged, so the stack trace is lost.
                Log.e("VPN_CONNECT", "Error: ${e.message}")
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(connectionState = ConnectionState.DISCONNECTED) }
                    Toast.makeText(app, "فشل الاتصال بسيرفر ${server.country}، يرجى المحاولة مرة أخرى", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    internal fun buildWireGuardConfig(kp: KeyPair, res: PeerConnectResult): Config {
        val ipWithCidr = if (res.address.contains("/")) res.address else "${res.address}/32"

        // DNS servers and MTU 1280 are fixed and do not come from the server response.
        val interfaceObj = Interface.Builder()
            .addAddress(InetNetwork.parse(ipWithCidr))
            .parseDnsServers("8.8.8.8, 1.1.1.1")
            .setKeyPair(kp)
            .setMtu(1280)
            .build()

        val peerObj = Peer.Builder()
            .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
            .setPublicKey(Key.fromBase64(res.serverPublicKey))
            .setEndpoint(InetEndpoint.parse(res.endpoint))
            .setPersistentKeepalive(15)
            .build()

        return Config.Builder().setInterface(interfaceObj).addPeer(peerObj).build()
    }

    private fun disconnect() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null)
            } catch (e: Exception) {
                Log.e("VPN_DISCONNECT", "Error: ${e.message}")
            }
            // The UI returns to DISCONNECTED and the timer stops even if lowering the tunnel
            // failed.
            withContext(Dispatchers.Main) { stopTimer(); _uiState.update { it.copy(connectionState = ConnectionState.DISCONNECTED) } }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Only the loops are cancelled; the tunnel is not lowered, so it stays up after this
        // ViewModel is cleared.
        pingJob?.cancel()
        timerJob?.cancel()
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
    }
}
