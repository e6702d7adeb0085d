// Stand-in for the host's links that clients open to connect over SSH.
package com.intellij.remoteDev.util

import java.net.URLEncoder

data class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("idePath" to idePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://localhost/remote-dev#" + query(params)

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + query(params)

  private fun query(params: Map<String, String>) = params.entries.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
}
