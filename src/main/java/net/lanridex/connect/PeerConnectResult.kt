/*
 * Bundles username, address, server public key, endpoint and an optional config text into one
 * value.
 */
package net.lanridex.connect

data class PeerConnectResult(
    val username: String,
    val address: String,
    val serverPublicKey: String,
    val endpoint: String,
    val config: String = ""
)
