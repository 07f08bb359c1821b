/*
 * Runs MainViewModel end to end under Robolectric against a local provisioning process. That
 * process is started once per class on a free port, and ShadowGoBackend takes the place of the
 * WireGuard backend. Each test builds its own model and drives it with the same calls MainActivity
 * makes. It pumps the main looper until the state settles, then checks the state, the tunnel
 * config the shadow recorded and the latest toast.
 */
package net.lanridex.connect

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wireguard.android.backend.Tunnel
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.update
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ConnectTest {
    companion object {
        private const val TOKEN = "Bearer test"
        private lateinit var server: Process
        private lateinit var serverKey: String
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // Port 0 picks a free port; the socket is closed at once so the child process can bind
            // that number.
            port = ServerSocket(0).use { it.localPort }
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ProvisioningServer.java", "$port", TOKEN).start()
            // readLine blocks until the process prints its startup line, which comes after
            // server.start(), so the tests begin only once it is listening.
            serverKey = server.inputStream.bufferedReader().readLine().substringAfter("public key ")
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() = server.destroy()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val local get() = VpnServer("محلي", "localhost", "http://127.0.0.1:$port", TOKEN)

    @Before
    fun setAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    /**
     * Polls for up to 15 seconds. Each round idles the main looper so that posted work such as
     * state updates and toasts runs between checks.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    // Presses the main button; the consent screen that reaches MainActivity's launcher is granted.
    private fun connect(server: VpnServer = local): MainViewModel {
        val vm = MainViewModel(app)
        vm.selectServer(server)
        // The launcher answers consent synchronously, in place of the system screen MainActivity
        // would open.
        vm.attachVpnLauncher { vm.onVpnPermissionResult(true) }
        vm.onMainAction()
        waitFor { vm.uiState.value.connectionState != ConnectionState.CONNECTING }
        return vm
    }

    /**
     * The shadow keys configs by tunnel name, so this returns the config from the last setState on
     * this model's tunnel; !! fails if setState never ran.
     */
    private fun tunnelConfig(vm: MainViewModel) = Shadow.extract<ShadowGoBackend>(vm.backend).configs[vm.tunnel.name]!!

    @Test
    fun refusedConsentStaysDisconnected() {
        val vm = MainViewModel(app)
        vm.attachVpnLauncher { vm.onVpnPermissionResult(false) }
        vm.onMainAction()
        assertEquals(ConnectionState.DISCONNECTED, vm.uiState.value.connectionState)
    }

    @Test
    fun connectRaisesTunnelWithServerSettings() {
        val vm = connect()
        assertEquals(ConnectionState.CONNECTED, vm.uiState.value.connectionState)
        val config = tunnelConfig(vm)
        assertEquals(serverKey, config.peers.single().publicKey.toBase64())
        // The endpoint host is taken from the client's Host header, with the port replaced by
        // 51820.
        assertEquals("127.0.0.1:51820", config.peers.single().endpoint.get().toString())
        // The first username the server sees gets host 2, because addresses.size() + 2 is 2 while
        // the map is empty.
        assertEquals("10.8.0.2/32", config.`interface`.addresses.single().toString())
        assertEquals("تم الاتصال بسيرفر محلي", ShadowToast.getTextOfLatestToast())
        // Advancing the paused looper by two seconds must move the uptime to 00:00:02.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("00:00:02", vm.uiState.value.uptime)
    }

    @Test
    fun wrongApiAuthLeavesDisconnectedWithFailureToast() {
        val vm = connect(local.copy(apiAuth = "Bearer wrong"))
        assertEquals(ConnectionState.DISCONNECTED, vm.uiState.value.connectionState)
        assertEquals(Tunnel.State.DOWN, vm.backend.getState(vm.tunnel))
        assertEquals("فشل الاتصال بسيرفر محلي، يرجى المحاولة مرة أخرى", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun disconnectTakesTunnelDownAndKeyIsKeptForNextConnect() {
        val vm = connect()
        val first = tunnelConfig(vm)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        vm.onMainAction()
        waitFor { vm.uiState.value.connectionState == ConnectionState.DISCONNECTED }
        assertEquals(Tunnel.State.DOWN, vm.backend.getState(vm.tunnel))
        assertEquals("00:00:00", vm.uiState.value.uptime)

        // A new model still gets the same key pair, so the key must be kept outside the model. The
        // address matches because the server repeats it for a known username.
        val again = tunnelConfig(connect())
        assertEquals(first.`interface`.keyPair.publicKey, again.`interface`.keyPair.publicKey)
        assertEquals(first.`interface`.addresses, again.`interface`.addresses)
    }

    @Test
    fun failingTunnelDownStillResetsToDisconnected() {
        val vm = connect()
        // Every setState now throws, including the call that takes the tunnel down, yet the state
        // must still reach DISCONNECTED.
        Shadow.extract<ShadowGoBackend>(vm.backend).failure = IllegalStateException("down")
        vm.onMainAction()
        waitFor { vm.uiState.value.connectionState == ConnectionState.DISCONNECTED }
    }

    @Test
    fun pingMeasuresAnsweringHostAndMarksSilentOneFailed() {
        // Holding port 8000 makes the first server answer while the second server's port is left
        // unbound, so only the second probe should fail.
        ServerSocket(8000).use {
            val vm = MainViewModel(app)
            val answering = VpnServer("a", "a", "http://127.0.0.1:8000/vpn-1", TOKEN, ping = 999)
            val silent = VpnServer("b", "b", "http://127.0.0.1:888", TOKEN)
            // Replacing the list is expected to start new probes. Setting ping to 999 means the
            // wait only passes once a newly measured, lower value arrives.
            vm._uiState.update { it.copy(availableServers = listOf(answering, silent), selectedServer = answering) }
            waitFor { vm.uiState.value.availableServers.map { it.ping }.let { it[0] in 0..998 && it[1] == -1 } }
            assertEquals(vm.uiState.value.availableServers[0].ping, vm.uiState.value.selectedServer.ping)
        }
    }
}
