/*
 * Tests the backend side of shared terminals. It uses a TerminalFixture that connects named
 * clients and records, for each client and session id, the model and decoded output it receives.
 * Tests drive a real /bin/sh by firing input on the client models, and they poll with eventually
 * because output arrives asynchronously. It covers publishing a host terminal, client resize and
 * close, Enter counting, port reporting for a forwarded process, and how BackendTtyConnector
 * encodes output and handles session ids.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.rd.RdEventSource
import com.intellij.util.application
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.RdTerminalSessionOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSize
import com.jetbrains.codeWithMe.model.terminalModel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.core.protocolModel
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.util.logging.Handler
import java.util.logging.LogRecord

class BackendTerminalHostTest {
  private val fixture = TerminalFixture()

  @AfterEach
  fun close() = fixture.close()

  @Test
  fun `a host terminal reaches the clients, runs what they type and tells them when it closes`() {
    fixture.connect("c1")
    val widget = fixture.openHostTerminal()
    // Publishing the terminal gives its connector a session id, which keys the recorded sessions
    // together with the client name.
    val id = (widget.ttyConnector as BackendTtyConnector).sessionId!!
    val c1 = fixture.received.getValue("c1" to id)
    assertEquals("host", c1.model.title.value.defaultTitle)
    assertEquals(RdTerminalSize(80, 24), c1.model.size.value)
    // The arithmetic makes the output "sum=42" differ from the echoed input, so the check cannot
    // pass on the echo alone.
    fixture.type("c1", id, "echo sum=$((40+2))\r")
    eventually("command output") { "sum=42" in c1.output }

    fixture.connect("c2")
    val c2 = fixture.received.getValue("c2" to id)
    // A client that connects later gets the existing screen through initialState, not through
    // output.
    eventually("late client's screen") { c2.model.initialState.valueOrNull?.lines?.any { "sum=42" in it } == true }

    // exit typed by the second client ends the shell, and both clients see closed.
    fixture.type("c2", id, "exit\r")
    eventually("closed") { c1.model.closed.value && c2.model.closed.value }
  }

  @Test
  fun `a client session is resized by the client and closed by a controller`() {
    val session = fixture.connect("c1")
    // Adding a Client-origin session remotely makes the host open a widget running the given
    // command.
    RdEventSource.remote { session.protocolModel.terminalModel.sessions["s"] = RdTerminalSession(RdTerminalSessionOrigin.Client, listOf("/bin/sh")) }
    val widget = TerminalToolWindowManager.getInstance(fixture.project).terminalWidgets.single() as ShellTerminalWidget
    val model = fixture.received.getValue("c1" to "s").model
    fixture.awaitIdleShell(widget)
    RdEventSource.remote { model.size.set(RdTerminalSize(100, 30)) }
    // A zero width is rejected and the size stays 100x30.
    RdEventSource.remote { model.size.set(RdTerminalSize(0, 10)) }
    assertEquals(TermSize(100, 30), widget.terminal.size)
    // A width of -1 keeps the current 100 columns while the 40 rows are applied.
    RdEventSource.remote { model.size.set(RdTerminalSize(-1, 40)) }
    assertEquals(TermSize(100, 40), widget.terminal.size)
    // A set outside RdEventSource.remote counts as a local change and is not applied to the
    // widget.
    model.size.set(RdTerminalSize(50, 50))
    assertEquals(TermSize(100, 40), widget.terminal.size)
    // stty size prints rows before columns, hence "40 100".
    fixture.type("c1", "s", "stty size\r")
    eventually("pty resized") { "40 100" in fixture.received.getValue("c1" to "s").output }

    // Closing from the client side ends the shell process.
    RdEventSource.remote { model.closed.set(true) }
    eventually("shell ended") { !widget.processTtyConnector!!.process.isAlive }
  }

  @Test
  fun `Enter counts only while no command runs, and binding twice adds no listener`() {
    val session = fixture.connect("c1")
    val widget = fixture.openHostTerminal()
    val connector = widget.ttyConnector as BackendTtyConnector
    val id = connector.sessionId!!
    // A second bind of an already bound widget; if it added a listener, the counts below would
    // double.
    BackendTerminalHost.getInstance(session).bind(widget, connector)
    fixture.awaitIdleShell(widget)
    fixture.type("c1", id, "echo once\r")
    // "once" appears in the echoed command and in its output, so splitting on it gives 3 parts.
    eventually("echo") { fixture.received.getValue("c1" to id).output.split("once").size == 3 }
    eventually("Enter counted") { widget.commandsStarted == 1 }
    fixture.type("c1", id, "sleep 2\r")
    eventually("sleep runs") { widget.hasRunningCommands() }
    // Enter while sleep runs counts as a typed key, not as a new command.
    fixture.type("c1", id, "\r")
    eventually("Enter in a running command counted as a key") { widget.commandsStarted == 2 && widget.keysTyped == 1 }
  }

  @Test
  fun `port forwarding reports the ports a remote client's process listens on`() {
    val appSession = fixture.connect("c1").appSession
    // Setting up forwarding for the local session gives null.
    assertNull(PortForwardingSessionUtils.setupPortForwardingSession(Lifetime.Eternal, ClientSessionsManager.localSession, ProcessHandle.current().pid(), "test", true))
    // Port 0 picks a free loopback port, which the remote client's session should then list.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
      val lifetime = LifetimeDefinition()
      val data = PortForwardingSessionUtils.setupPortForwardingSession(lifetime, appSession, ProcessHandle.current().pid(), "test", false)!!
      eventually("port seen") { socket.localPort in data.session.listeningPorts.value }
      // Terminating the lifetime ends the forwarding session.
      lifetime.terminate()
    }
  }

  @Test
  fun `a read is passed on as UTF-8 and a second session id is reported but applied`() {
    // The non-ASCII characters make the UTF-8 byte count differ from the character count.
    val text = "héllo ✓"
    val source = object : TtyConnector {
      var sent = false
      override fun read(buf: CharArray, offset: Int, length: Int): Int {
        // Returns the text on the first read and -1 after that.
        if (sent) return -1
        sent = true
        text.toCharArray().copyInto(buf, offset)
        return text.length
      }
      override fun write(bytes: ByteArray) = Unit
      override fun write(string: String) = Unit
      override fun isConnected() = true
      override fun waitFor() = 0
      override fun ready() = true
      override fun getName() = "test"
      override fun close() = Unit
    }
    val connector = BackendTtyConnector(fixture.project, source)
    val bytes = ArrayList<Byte>()
    connector.output.advise(Lifetime.Eternal) { bytes += it }
    // read passes the characters it reads to output as UTF-8 bytes.
    connector.read(CharArray(32), 0, 32)
    assertEquals(text.toByteArray(Charsets.UTF_8).toList(), bytes)

    val errors = ArrayList<LogRecord>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { errors += record }
      override fun flush() = Unit
      override fun close() = Unit
    }
    java.util.logging.Logger.getLogger("#com.jetbrains.rdserver.terminal").addHandler(handler)
    // Setting the same id twice logs nothing; a different id logs one error but is still applied.
    connector.sessionId = "a"
    connector.sessionId = "a"
    assertTrue(errors.isEmpty())
    connector.sessionId = "b"
    assertEquals("b", connector.sessionId)
    assertEquals(1, errors.size)
    // The handler is removed here, so records logged after this point are not collected.
    java.util.logging.Logger.getLogger("#com.jetbrains.rdserver.terminal").removeHandler(handler)

    connector.close()
    // Drains the event queue before checking that close() ended the connector's lifetime.
    application.invokeAndWait {}
    assertFalse(connector.lifetime.isAlive)
  }
}
