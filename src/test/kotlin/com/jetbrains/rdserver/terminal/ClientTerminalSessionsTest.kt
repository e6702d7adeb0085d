/*
 * Tests terminal sessions as seen by several connected clients. It covers clients opening their
 * own terminals, access levels deciding what each client sees and types, scroll sync under
 * follow-me, shell-script runs reusing bound terminals, and the SSH agent socket given to new
 * shells. Each test gets a fresh TerminalFixture, closed afterwards. The terminals getter reads
 * the project's current widget set on every call.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.rd.RdEventSource
import com.intellij.sh.run.terminal.ShTerminalRunner
import com.intellij.util.application
import com.jediterm.core.util.TermSize
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.RdTerminalSessionOrigin
import com.jetbrains.codeWithMe.model.terminalModel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.sshAgentProxy.SshAgentForwardingService
import org.jetbrains.plugins.terminal.ShellStartupOptions
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files

class ClientTerminalSessionsTest {
  private val fixture = TerminalFixture()
  private val terminals get() = TerminalToolWindowManager.getInstance(fixture.project).terminalWidgets

  @AfterEach
  fun close() = fixture.close()

  @Test
  fun `a client opens a terminal under its own id, and an id in use binds the existing one`() {
    val session = fixture.connect("c1")
    // The session id the client picks, "mine", becomes the connector's id.
    RdEventSource.remote { session.protocolModel.terminalModel.sessions["mine"] = RdTerminalSession(RdTerminalSessionOrigin.Client, listOf("/bin/sh")) }
    val widget = terminals.single()
    assertEquals("mine", (widget.ttyConnector as BackendTtyConnector).sessionId)
    // The arithmetic makes the output differ from the echoed command.
    fixture.type("c1", "mine", "echo own=$((1+1))\r")
    eventually("output") { "own=2" in fixture.received.getValue("c1" to "mine").output }

    // Adding the same id again binds the existing widget rather than opening another.
    RdEventSource.remote { session.protocolModel.terminalModel.sessions["mine"] = RdTerminalSession(RdTerminalSessionOrigin.Client, listOf("/bin/sh")) }
    assertEquals(setOf(widget), terminals)
  }

  @Test
  fun `access decides what a client sees and types`() {
    fixture.connect("c1")
    val readonly = fixture.connect("ro", access = TerminalAccessLevel.Readonly)
    val disabled = fixture.connect("off", access = TerminalAccessLevel.Disabled)
    val widget = fixture.openHostTerminal()
    val id = (widget.ttyConnector as BackendTtyConnector).sessionId!!
    // A Disabled client gets no session entry for the host terminal.
    assertNull(disabled.protocolModel.terminalModel.sessions[id])
    // Input from the Readonly client is dropped, while c1's input still reaches it as output.
    fixture.type("ro", id, "echo typed-by-ro\r")
    fixture.type("c1", id, "echo typed-by-c1\r")
    eventually("output for the readonly client") { "typed-by-c1" in fixture.received.getValue("ro" to id).output }
    assertTrue("typed-by-ro" !in fixture.received.getValue("c1" to id).output)

    // Raising the Disabled client to full access lets it type into the same session.
    ClientPermissionManager.getInstance(disabled).updatePermissions(PermissionModel(TerminalAccessLevel.FullAccess))
    fixture.type("off", id, "echo typed-by-off\r")
    eventually("input from the raised client") { "typed-by-off" in fixture.received.getValue("c1" to id).output }

    // Lowering the Readonly client to Disabled stops its output; its length is compared across a
    // command that c1 sees complete.
    ClientPermissionManager.getInstance(readonly).updatePermissions(PermissionModel(TerminalAccessLevel.Disabled))
    val before = fixture.received.getValue("ro" to id).output.length
    fixture.type("c1", id, "echo after=$((2+2))\r")
    eventually("output") { "after=4" in fixture.received.getValue("c1" to id).output }
    assertEquals(before, fixture.received.getValue("ro" to id).output.length)
  }

  @Test
  fun `scrolling follows the follow-me state`() {
    val leader = fixture.connect("leader")
    val follower = fixture.connect("follower")
    val widget = fixture.openHostTerminal()
    val id = (widget.ttyConnector as BackendTtyConnector).sessionId!!
    val scroll = widget.terminalPanel.verticalScrollModel
    val leaderModel = fixture.received.getValue("leader" to id).model
    val followerModel = fixture.received.getValue("follower" to id).model

    // Before following, host scrolling is not sent to the leader.
    scroll.value = 3
    assertEquals(0, leaderModel.scroll.value)
    // Once the leader follows the host, host scroll 4 reaches the leader's model.
    ClientFollowMeManager.getInstance(leader).isFollowingHost = true
    scroll.value = 4
    assertEquals(4, leaderModel.scroll.value)

    // A remote scroll from the leader does not move the host while it only follows.
    RdEventSource.remote { leaderModel.scroll.set(7) }
    assertEquals(4, scroll.value)
    // With the host following the leader and the follower attached, the leader's scroll moves both
    // the host and the follower.
    ClientFollowMeManager.getInstance(leader).isFollowedByHost = true
    ClientFollowMeManager.getInstance(leader).followerSessions += follower
    RdEventSource.remote { leaderModel.scroll.set(8) }
    assertEquals(8, scroll.value)
    assertEquals(8, followerModel.scroll.value)
  }

  @Test
  fun `a shell script reuses a terminal bound in the caller's own session`() {
    fixture.connect("bound")
    fixture.connect("unbound", access = TerminalAccessLevel.Disabled)
    val open = fixture.openHostTerminal()
    val runner = ShTerminalRunner.getInstance()
    val dir = fixture.project.basePath!!
    // Each run first waits for the previous command to finish, so every run sees an idle shell.
    fixture.awaitIdleShell(open)
    // Without a client id the runner reuses the open host terminal.
    assertSame(open, runner.run(fixture.project, "true", dir))
    fixture.awaitIdleShell(open)
    assertSame(open, ClientId.withClientId(ClientId("bound")) { runner.run(fixture.project, "true", dir) })
    fixture.awaitIdleShell(open)
    // The Disabled client has no session for the terminal, so it gets a new one, making two in
    // all.
    assertNotSame(open, ClientId.withClientId(ClientId("unbound")) { runner.run(fixture.project, "true", dir) })
    assertEquals(2, terminals.size)
  }

  @Test
  fun `a shell gets the agent forwarding socket when one exists`() {
    val runner = TerminalToolWindowManager.getInstance(fixture.project).terminalRunner
    // Starts a shell that prints SSH_AUTH_SOCK and returns the text after "sock=".
    fun agentSocketOfShell() = runner.createProcess(ShellStartupOptions(null, listOf("/bin/sh", "-c", "echo \"sock=\$SSH_AUTH_SOCK\"")), TermSize(80, 24))
      .inputStream.bufferedReader().readText().substringAfter("sock=").trim()
    // Without a forwarding socket the shell sees the inherited value, or an empty string if none
    // is set.
    assertEquals(System.getenv("SSH_AUTH_SOCK") ?: "", agentSocketOfShell())

    val socket = Files.createTempDirectory("agent").resolve("agent.sock")
    // A Unix socket is bound at the path, so the socket exists before the service points at it.
    ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket)).use {
      val service = application.getService(SshAgentForwardingService::class.java)!!
      service.forwardingSocket = socket
      try {
        assertEquals(socket.toString(), agentSocketOfShell())
      } finally {
        // Reset so that later shells see the inherited value again.
        service.forwardingSocket = null
      }
    }
  }
}
