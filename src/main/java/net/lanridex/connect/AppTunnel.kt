/*
 * Gives the WireGuard backend a tunnel name and ignores the backend's state-change callbacks.
 */
package net.lanridex.connect

import com.wireguard.android.backend.Tunnel

class AppTunnel(private val name: String) : Tunnel {
    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {}
}
