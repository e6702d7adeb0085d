/*
 * Drives shared terminals from stdin: it opens a project, connects clients with a controller flag
 * and a terminal access level, and opens one host terminal. Each client's terminal map is viewed,
 * so every session that appears there is handed to watch, which prints what the client's model
 * receives, and becomes that client's current terminal. Each input line either runs a colon
 * command or is typed into the current terminal of the client being acted as. Client-side changes
 * are made inside RdEventSource.remote. The loop ends at end of input, and the project is then
 * disposed.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.rd.RdEventSource
import com.intellij.openapi.util.Disposer
import com.intellij.sh.run.terminal.ShTerminalRunner
import com.intellij.terminal.JBTerminalWidget
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.RdTerminalSessionOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSize
import com.jetbrains.codeWithMe.model.terminalModel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.sshAgentProxy.SshAgentForwardingService
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files

/**
 * Shared terminals: `<controller: true|false> <terminal access: Disabled|Readonly|FullAccess>`.
 * Opens a project, connects client "c1", opens a terminal on the host, then reads the client's
 * actions from stdin: a plain line is typed into the client's current terminal; `:help` lists the
 * commands.
 */
fun main(args: Array<String>) {
  val project = ProjectImpl("example", File(".").absolutePath)
  // Connected clients by name; commands that look a name up with getValue throw
  // NoSuchElementException for a name never connected.
  val clients = LinkedHashMap<String, ClientProjectSession>()
  // Each client's current terminal id: the id of the session most recently added to its map.
  val current = HashMap<String, String>()
  var client = "c1"

  fun connect(name: String, controller: Boolean, access: TerminalAccessLevel) {
    val appSession = ClientSessionsManager.connectClient(ClientId(name), controller)
    ClientPermissionManager.getInstance(appSession).updatePermissions(PermissionModel(access))
    val session = ClientSessionsManager.getProjectSession(appSession, project)
    clients[name] = session
    // Each session in the client's map, whether opened by the host or the client, is watched and
    // becomes current. Ids are only ever set here, never removed.
    session.protocolModel.terminalModel.sessions.view(Lifetime.Eternal) { lifetime, id, model -> watch(name, lifetime, id, model); current[name] = id }
  }

  // Null when the acting client has no current terminal, including a name never connected, so
  // resize, scroll, close and typing then do nothing.
  fun model(): RdTerminalSession? = current[client]?.let { clients.getValue(client).protocolModel.terminalModel.sessions[it] }

  connect(client, args[0].toBoolean(), TerminalAccessLevel.valueOf(args[1]))
  TerminalToolWindowManager.getInstance(project).createNewSession(null, "Host terminal", null, true, false)

  // readLine returns null at end of input, which ends the sequence and the loop.
  for (line in generateSequence(::readLine)) {
    val words = line.split(' ')
    when (words[0]) {
      ":help" -> println(HELP)
      ":wait" -> Thread.sleep(words[1].toLong())
      ":connect" -> connect(words[1], words[2].toBoolean(), TerminalAccessLevel.valueOf(words[3]))
      ":as" -> client = words[1]
      ":access" -> ClientPermissionManager.getInstance(clients.getValue(words[1]).appSession).updatePermissions(PermissionModel(TerminalAccessLevel.valueOf(words[2])))
      ":new" -> RdEventSource.remote {
        // The words after the id form the command line, run through sh -c: ":new t2 ls -la" gives
        // /bin/sh, -c, "ls -la". With no such words, the session has no shell command.
        val command = words.drop(2).joinToString(" ").ifEmpty { null }?.let { listOf("/bin/sh", "-c", it) }
        // Putting the session into the client's own map triggers the view set up in connect, so
        // the new terminal is watched and becomes current.
        clients.getValue(client).protocolModel.terminalModel.sessions[words[1]] = RdTerminalSession(RdTerminalSessionOrigin.Client, command)
      }
      ":resize" -> RdEventSource.remote { model()?.size?.set(RdTerminalSize(words[1].toInt(), words[2].toInt())) }
      ":scroll" -> RdEventSource.remote { model()?.scroll?.set(words[1].toInt()) }
      ":close" -> RdEventSource.remote { model()?.closed?.set(true) }
      ":follow" -> ClientFollowMeManager.getInstance(clients.getValue(client)).apply {
        isFollowingHost = "host" in words
        isFollowedByHost = "followed" in words
        followerSessions.clear()
        // Every word naming a connected client adds that client's session as a follower, replacing
        // the previous list.
        followerSessions += words.filter { it in clients }.map { clients.getValue(it) }
      }
      ":host-scroll" -> TerminalToolWindowManager.getInstance(project).terminalWidgets.forEach {
        JBTerminalWidget.asJediTermWidget(it)?.terminalPanel?.verticalScrollModel?.value = words[1].toInt()
      }
      ":host-terminals" -> TerminalToolWindowManager.getInstance(project).terminalWidgets.forEach {
        val widget = JBTerminalWidget.asJediTermWidget(it)!!
        println("[host] terminal '${it.terminalTitle.defaultTitle}': scroll ${widget.terminalPanel.verticalScrollModel.value}, size ${widget.terminal.size}")
      }
      ":sh" -> ClientId.withClientId(if (words[1] == "host") ClientId.getLocalId() else ClientId(words[1])) {
        val widget = ShTerminalRunner.getInstance().run(project, words.drop(2).joinToString(" "), project.basePath!!)
        println("[host] script runs in terminal '${widget.terminalTitle.defaultTitle}'")
      }
      ":agent" -> {
        val socket = Files.createTempDirectory("agent").resolve("agent.sock")
        // A Unix domain socket bound in a fresh temporary directory; its path is handed to the
        // forwarding service.
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket))
        application.getService(SshAgentForwardingService::class.java)!!.forwardingSocket = socket
        println("[host] agent forwarding socket $socket")
      }
      else -> RdEventSource.remote { model()?.input?.fire((line + "\r").toByteArray().toList()) }
    }
  }
  Thread.sleep(500)
  Disposer.dispose(project)
}

/** Prints what the client's model receives for one terminal session, and connects its output. */
private fun watch(client: String, lifetime: Lifetime, id: String, model: RdTerminalSession) {
  val prefix = "[$client $id]"
  println("$prefix session from ${model.origin}" + (model.shellCommand?.let { " running $it" } ?: ""))
  model.title.advise(lifetime) { println("$prefix title: $it") }
  model.initialState.advise(lifetime) { state -> println("$prefix screen ${state.columns}x${state.rows}:\n" + state.lines.filter { it.isNotBlank() }.joinToString("\n") { "$prefix | $it" }) }
  model.output.advise(lifetime) { bytes ->
    val text = String(bytes.toByteArray(), Charsets.UTF_8).replace(Regex("\u001b\\[[0-9;?]*[A-Za-z]|\r"), "")
    text.lines().filter { it.isNotEmpty() }.forEach { println("$prefix output: $it") }
  }
  model.size.advise(lifetime) { println("$prefix size: ${it.width}x${it.height}") }
  model.scroll.advise(lifetime) { println("$prefix scroll: $it") }
  model.closed.advise(lifetime) { if (it) println("$prefix closed") }
  // The forwarding session may be null; its ports are printed only when the list is non-empty.
  model.portForwardingSession.advise(lifetime) { session -> session?.listeningPorts?.advise(lifetime) { if (it.isNotEmpty()) println("$prefix listening ports: $it") } }
  // Set only after every listener above is attached, marking that the client now listens for
  // output.
  RdEventSource.remote { model.outputConnected.set(true) }
}

private const val HELP = """a plain line: typed by the current client into its current terminal
:wait <ms>                          pause
:connect <client> <controller> <access>  connect another client
:as <client>                        act as that client
:access <client> <access>           change a client's terminal access
:new <id> [command line]            the client opens a terminal of its own, running the command line in sh
:resize <columns> <rows>            the client resizes its current terminal
:scroll <line>                      the client scrolls its current terminal
:close                              the client closes its current terminal
:follow [host] [followed] [<client> ...]  the client follows the host / is followed by it / is followed by clients
:host-scroll <line>                 the host scrolls its terminals
:host-terminals                     the host's terminals
:sh <client|host> <command ...>     run a shell script for that client
:agent                              open an SSH agent forwarding socket"""
