/*
 * Builds a project in a temporary directory and connects named clients to it, recording for each
 * pair of client and session id the terminal model and the UTF-8 text it receives. connect sets
 * the client's terminal access, then watches its session map, so every session added later is
 * recorded and marked output-connected. type fires input into a recorded model, so that pair must
 * already exist. eventually polls a condition every 20 ms for up to 10 seconds, and close
 * disconnects every client connected here and disposes the project.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.rd.RdEventSource
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.terminalModel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.jupiter.api.Assertions.fail
import java.nio.file.Files

/** A project on the host stand-in with remote clients that record what their models receive. */
class TerminalFixture : AutoCloseable {
  val project = ProjectImpl("terminals", Files.createTempDirectory("terminals").toString())
  private val appSessions = ArrayList<ClientAppSessionImpl>()

  /** What one client's terminal session received. */
  class Received(val model: RdTerminalSession) {
    val output = StringBuffer()
  }

  /**
   * Keyed by client name and session id.
   */
  val received = HashMap<Pair<String, String>, Received>()

  fun connect(name: String, controller: Boolean = true, access: TerminalAccessLevel = TerminalAccessLevel.FullAccess): ClientProjectSession {
    val appSession = ClientSessionsManager.connectClient(ClientId(name), controller).also { appSessions += it }
    ClientPermissionManager.getInstance(appSession).updatePermissions(PermissionModel(access))
    val session = ClientSessionsManager.getProjectSession(appSession, project)
    // view covers existing and later entries, and each entry's lifetime ends its output
    // subscription when the session goes away.
    session.protocolModel.terminalModel.sessions.view(Lifetime.Eternal) { lifetime, id, model ->
      val record = Received(model).also { received[name to id] = it }
      model.output.advise(lifetime) { record.output.append(String(it.toByteArray(), Charsets.UTF_8)) }
      // Marks the client as ready for output, sent as a remote event.
      RdEventSource.remote { model.outputConnected.set(true) }
    }
    return session
  }

  fun openHostTerminal(): ShellTerminalWidget = ShellTerminalWidget.asShellJediTermWidget(
    TerminalToolWindowManager.getInstance(project).createNewSession(null, "host", listOf("/bin/sh"), true, false))!!

  /** Waits for the shell's prompt and for no running command: what started the shell has ended by then. */
  fun awaitIdleShell(widget: ShellTerminalWidget) =
    eventually("idle shell") { widget.terminal.screenLines.any { it.isNotBlank() } && !widget.hasRunningCommands() }

  /**
   * getValue throws if the client has no recorded session under this id, as for a Disabled client.
   */
  fun type(client: String, id: String, text: String) =
    RdEventSource.remote { received.getValue(client to id).model.input.fire(text.toByteArray().toList()) }

  override fun close() {
    appSessions.forEach { ClientSessionsManager.disconnectClient(it) }
    Disposer.dispose(project)
  }
}

/**
 * The condition is checked before every sleep, so a condition that already holds returns at once;
 * after 10 seconds fail ends the test with the message.
 */
fun eventually(message: String, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!condition()) {
    if (System.currentTimeMillis() > end) fail<Unit>("Timed out: $message")
    Thread.sleep(20)
  }
}
