package com.jetbrains.rdserver.terminal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.jetbrains.rd.platform.util.noReenter
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.ApiStatus.ScheduledForRemoval
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

@Service(Service.Level.PROJECT)
class BackendTerminalManager(private val project: Project) {
  /** Guards against re-entrant binding while a terminal is being created */
  val terminalCreationInProcess = Any()

  /**
   * If a creation is already running, noReenter skips this block. The runner's own bindTerminal
   * call is guarded by the same lock, so binding happens once here, with the requested id.
   */
  fun createWidgetForSpecificId(sessionId: String, sessionName: @Nls String?, shellCommand: List<String>?): Unit = noReenter(terminalCreationInProcess) {
    val widget = TerminalToolWindowManager.getInstance(project).createNewSession(null, sessionName, shellCommand, true, false)
    // Binds the new widget under the caller's session id. Without this the runner would generate a
    // fresh id.
    bindTerminal(project, widget, sessionId)
  }

  @Deprecated("All terminals are shared, so you can just create a widget using TerminalToolWindowManager or use createWidgetForSpecificId(String, String) if you need to have a specific protocol session id")
  @ScheduledForRemoval
  fun createNewSharedTerminal(sessionId: String, sessionName: @Nls String?) {
    createWidgetForSpecificId(sessionId, sessionName, null)
  }

  @Deprecated("All terminals are shared, so this does nothing, if you need to have a specific protocol session id for the terminal, you can use createWidgetForSpecificId(String, String)")
  @ScheduledForRemoval
  fun shareTerminal(widget: TerminalWidget, sessionId: String) {
    // Do nothing, the terminal is already shared
  }

  @Deprecated("All terminals are shared, so this does nothing, if you need to have a specific protocol session id for the terminal, you can use createWidgetForSpecificId(String, String)")
  @ScheduledForRemoval
  fun shareTerminal(widget: ShellTerminalWidget, sessionId: String) {
    // Do nothing, the terminal is already shared
  }

  @Deprecated("All terminals are shared, so this does nothing")
  @ScheduledForRemoval
  fun stopSharingTerminal(widget: TerminalWidget) {
    // Do nothing, all terminals stay shared
  }

  @Deprecated("All terminals are shared, use connectClientToAllTerminals(ClientProjectSession) instead", ReplaceWith("connectClientToAllTerminals(ClientProjectSession)"))
  @ScheduledForRemoval
  fun connectClientToAllSharedTerminals(session: ClientProjectSession) {
    connectClientToAllTerminals(session)
  }

  /**
   * Binds every shell terminal with a backend connector and session id into this client's host.
   * Terminals that are already bound are skipped, so calling this repeatedly adds no duplicates.
   */
  fun connectClientToAllTerminals(session: ClientProjectSession) {
    TerminalToolWindowManager.getInstance(project).terminalWidgets
      .filter { ShellTerminalWidget.asShellJediTermWidget(it) != null }
      .forEach { widget ->
        val connector = widget.ttyConnector as? BackendTtyConnector ?: return@forEach
        val sessionId = connector.sessionId ?: return@forEach
        val host = BackendTerminalHost.getInstance(session)
        if (!host.isSessionBound(sessionId)) {
          host.bind(ShellTerminalWidget.asShellJediTermWidget(widget)!!, connector)
        }
      }
  }

  companion object {
    /**
     * This counter is shared across all projects. It is incremented without synchronization, so
     * ids are unique only if callers do not race.
     */
    private var nextSessionIdIndex: Int = 0

    fun getInstance(project: Project): BackendTerminalManager = project.service()

    @ApiStatus.Internal
    fun createSessionId(): String = ClientId.getLocalId().value + "#" + (nextSessionIdIndex++)

    /**
     * Binds a backend terminal widget to the corresponding widget on remote clients.
     *
     * @param project The project on which the terminal resides.
     * @param widget A TerminalWidget. Must be of backend type - otherwise this is no-op.
     * @param sessionId An optional identifier for this session. If null, an ID is generated
     * from the local client ID and a running index.
     */
    fun bindTerminal(project: Project, widget: TerminalWidget, sessionId: String? = null) {
      // Widgets that do not resolve to a ShellTerminalWidget cannot be bound. They are only
      // logged.
      val shellTerminalWidget = JBTerminalWidget.asJediTermWidget(widget) as? ShellTerminalWidget ?: run {
        LOG.warn("Skipping binding of widget $widget, because JBTerminalWidget.asJediTermWidget(widget) returned null")
        return
      }

      // The block runs once the connector is available, which may be after this call returns.
      widget.ttyConnectorAccessor.executeWithTtyConnector { ttyConnector ->
        // Only backend connectors can be bound to remote clients
        @Suppress("NAME_SHADOWING")
        val ttyConnector = ttyConnector as? BackendTtyConnector ?: return@executeWithTtyConnector

        @Suppress("NAME_SHADOWING")
        val sessionId = sessionId ?: createSessionId()

        // The id is stored on the connector so later lookups (reuse checks, connecting new
        // clients) can find which host session it belongs to.
        ttyConnector.sessionId = sessionId

        // Bind the terminal in every current remote client session
        ClientSessionsUtil.forEachSession(project, ClientKind.REMOTE) { session ->
          val host = BackendTerminalHost.getInstance(session)
          host.bind(shellTerminalWidget, ttyConnector)
        }
      }
    }
  }
}
