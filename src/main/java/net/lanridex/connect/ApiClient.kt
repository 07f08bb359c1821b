/*
 * Sends one JSON POST to the server's /connect path with the peer name, its base64 public key and
 * the caller's Authorization value, then maps the JSON reply into a PeerConnectResult. Any status
 * other than 200 becomes an IOException, and the connection is released on every path.
 */
package net.lanridex.connect

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Client of a server's provisioning API: registers a peer's public key and returns its tunnel settings. */
class ApiClient {
    fun connectWithKey(baseUrl: String, peerName: String, publicKeyBase64: String, apiAuth: String): PeerConnectResult {
        // trimEnd removes a trailing slash from the base URL so that the request path never gets a
        // double slash before connect.
        val conn = URL("${baseUrl.trimEnd('/')}/connect").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", apiAuth)
            conn.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("username", peerName).put("public_key", publicKeyBase64)
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} from $baseUrl")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // The four settings are read with getString, so the call throws if any of them is
            // absent; config is read with optString, so a reply without it does not fail.
            return PeerConnectResult(
                json.getString("username"),
                json.getString("address"),
                json.getString("server_public_key"),
                json.getString("endpoint"),
                json.optString("config")
            )
        } finally {
            conn.disconnect()
        }
    }
}
