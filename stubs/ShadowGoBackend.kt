// Stand-in for the WireGuard device: a Robolectric shadow of GoBackend, whose native wg-go cannot
// load here. Like the real backend, each GoBackend instance keeps its tunnels' state and config.
package net.lanridex.connect

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    val states = mutableMapOf<String, Tunnel.State>()
    val configs = mutableMapOf<String, Config?>()
    var failure: Exception? = null

    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        failure?.let { throw it }
        states[tunnel.name] = state
        configs[tunnel.name] = config
        tunnel.onStateChange(state)
        return state
    }
}
