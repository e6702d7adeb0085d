package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.util.application
import com.jetbrains.rdserver.ports.ServerPort
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64

/** Where a client connects directly: the listening host and port, and the token it joins with. */
data class DirectConnectionDetails(val address: Pair<String, Int>, val joinToken: String)

/** The host's unattended mode: it listens for clients without anyone at the IDE. */
@Service
class UnattendedModeManagerImpl {
  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  @Volatile
  private var details: DirectConnectionDetails? = null
  /**
   * Only read or written under the lock of initUnattendedMode.
   */
  private var serverSocket: ServerSocket? = null

  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  /**
   * Listens on [address] (every interface when null) at the first free port of [port], and makes a
   * new join token.
   */
  @Synchronized
  fun initUnattendedMode(address: InetAddress?, port: ServerPort): DirectConnectionDetails {
    // Tries the ports in order and keeps the first that binds, e.g. 5991 when 5990 is taken.
    val socket = port.candidates.firstNotNullOfOrNull { candidate ->
      val candidateSocket = ServerSocket()
      try {
        candidateSocket.apply { bind(if (address == null) InetSocketAddress(candidate) else InetSocketAddress(address, candidate)) }
      } catch (_: IOException) {
        // Closes the failed candidate so it leaves no descriptor open.
        candidateSocket.close()
        null
      }
    } ?: throw IOException("No free port in ${port.candidates} on ${address ?: "any address"}")
    // The old socket closes only after the new bind succeeds, so a repeated call swaps sockets.
    serverSocket?.close()
    serverSocket = socket
    // When listening on every interface, the link names this machine's own address.
    val host = (address ?: InetAddress.getLocalHost()).hostAddress
    // 24 random bytes encode to a 32-character URL-safe token without padding.
    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })
    // Each call makes a fresh token, and the direct link uses these details from now on.
    return DirectConnectionDetails(Pair(host, socket.localPort), token).also { details = it }
  }

  /** The link a client opens to connect directly, once the host listens. */
  fun remoteDevDirectLink(): String? = details?.let { "tcp://${it.address.first}:${it.address.second}#jt=${it.joinToken}" }

  fun openProject(path: String): Project = ProjectManager.getInstance().openProject(path)

  companion object {
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("UNATTENDED_HOST_PROJECT_LINK")

    fun getInstance(): UnattendedModeManagerImpl = application.service()

    /** "true" or "1" is true, "false" or "0" false, anything else null. */
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }

    /** Whether every opened project is trusted, from the system property of that name. */
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getProperty("rdserver.trust.all.projects")) == true
  }
}
