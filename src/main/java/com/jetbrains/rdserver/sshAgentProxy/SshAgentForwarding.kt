package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path

/** The Unix socket that forwards SSH agent requests to the client's agent, while one is open. */
@Service
class SshAgentForwardingService {
  /**
   * Null while no forwarding is open; volatile so readers on other threads see each change.
   */
  @Volatile
  var forwardingSocket: Path? = null
}

/**
 * Points SSH_AUTH_SOCK in [envs] at the forwarding socket when one exists; otherwise [envs] stays as
 * it was.
 */
fun customizeSshAuthSockToForwardingSocket(project: Project, envs: MutableMap<String, String>, logger: Logger) {
  val socket = application.service<SshAgentForwardingService>().forwardingSocket
  // The path may outlive its socket file; then SSH_AUTH_SOCK is left as it was instead of pointing
  // at nothing.
  if (socket == null || !Files.exists(socket)) {
    logger.debug("No SSH agent forwarding socket for ${project.name}")
    return
  }
  // Overrides any agent socket the environment already named.
  envs[SSH_AUTH_SOCK] = socket.toString()
}

const val SSH_AUTH_SOCK = "SSH_AUTH_SOCK"
