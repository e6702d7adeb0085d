/*
 * Mirrors the host's shell terminal widgets into a per-client protocol model, so a remote client
 * can view them and, with full access, type into them. Sessions added to the model by the client
 * are matched to a widget whose BackendTtyConnector has the same session id and then bound; if
 * none matches, a new widget is created. Each client project session is also connected to all
 * existing terminals. bind links title, input, output, close state, size, scroll and port
 * forwarding between one widget and its RdTerminalSession. Permission is checked at bind time and
 * again on every input and output event.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.execution.ExecutionBundle
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.RdEventSource
import com.intellij.openapi.rd.advise
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.terminal.TerminalTitle
import com.intellij.terminal.TerminalTitleListener
import com.intellij.util.application
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.model.TerminalResizeListener
import com.jetbrains.codeWithMe.model.RdTerminalSession
import com.jetbrains.codeWithMe.model.RdTerminalSessionOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSize
import com.jetbrains.codeWithMe.model.RdTerminalTitle
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.codeWithMe.model.TerminalModel
import com.jetbrains.codeWithMe.model.terminalModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.ui.converters.createScreenStateModel
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import java.beans.PropertyChangeListener

/**
 * One instance per client project session, found through the session's service lookup in
 * getInstance.
 */
class BackendTerminalHost(private val session: ClientProjectSession) : LifetimedService() {
    /**
     * Host-origin sessions are skipped because bind creates them itself, so publishing one must
     * not start a second bind.
     */
    class MyProtocolListener : SolutionExtListener<TerminalModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: TerminalModel) {
            model.sessions.view(lifetime) { _, id, clientModel ->
                if (clientModel.origin == RdTerminalSessionOrigin.Host) return@view // skip host sessions

                // process client terminals
                if (ClientPermissionManager.getInstance(session).terminalAccess != TerminalAccessLevel.FullAccess) return@view

                // Only widgets that yield a shell JediTerm widget are kept, so the non-null
                // assertion below holds for every widget that reaches it.
                val terminalManager = TerminalToolWindowManager.getInstance(session.project)
                val terminalWidgets = terminalManager.terminalWidgets.filter { widget ->
                    ShellTerminalWidget.asShellJediTermWidget(widget) != null
                }
                for (terminalWidget in terminalWidgets) {
                    // Widgets driven by any other kind of connector cannot carry a client session
                    // id and are skipped.
                    val ttyConnector = terminalWidget.ttyConnector as? BackendTtyConnector ?: continue
                    if (ttyConnector.sessionId == id) {
                        getInstance(session).bind(ShellTerminalWidget.asShellJediTermWidget(terminalWidget)!!, ttyConnector)
                        return@view
                    }
                }

                // No existing widget matches this id, so a new one is created for it, using the
                // shell command the client asked for.
                BackendTerminalManager.getInstance(session.project).createWidgetForSpecificId(id, null, clientModel.shellCommand)
            }
        }
    }

    class MyRemoteClientListener : RemoteClientSessionListener {
        override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
            BackendTerminalManager.getInstance(session.project).connectClientToAllTerminals(session)
        }
    }

    /**
     * Session ids this instance has already bound, consulted by bind to avoid wiring the same id
     * twice.
     */
    private val bindSessions = HashSet<String>()

    /**
     * Returns null when no shell pid is available, either because the process reports none or
     * because pid() is unsupported, and also when the port forwarding session cannot be set up.
     */
    private fun setupPortForwarding(lifetime: Lifetime, connector: BackendTtyConnector, widget: ShellTerminalWidget): SessionPortForwarding? {
        var shellPid: Long?
        try {
            shellPid = widget.processTtyConnector?.process?.pid()
        } catch (_: UnsupportedOperationException) {
            shellPid = null
        }

        if (shellPid == null) {
            Logger.getInstance(BackendTerminalHost::class.java).warn("shell pid is null -> port forwarding will not work")
            return null
        }

        val portDataSession =
            PortForwardingSessionUtils.setupPortForwardingSession(lifetime, session.appSession, shellPid, terminalToolWindowPortLabel,false) ?: return null

        // Each output chunk that contains a newline byte resets the watcher's delay, so port
        // checks follow fresh shell output.
        connector.output.advise(lifetime) {
            if (it.contains(newlineByte)) {
                portDataSession.watcher.resetDelay()
            }
        }

        return portDataSession.session
    }

    private val terminalToolWindowPortLabel = "terminalToolWindowPort"
    /**
     * The newline as a raw byte, because connector output arrives as byte chunks rather than text.
     */
    private val newlineByte: Byte = '\n'.code.toByte()

    fun isSessionBound(sessionId: String): Boolean {
        return sessionId in bindSessions
    }

    internal fun bind(widget: ShellTerminalWidget, connector: BackendTtyConnector) {
        val id = connector.sessionId ?: return
        // Disabled access binds nothing. Lower but non-disabled levels still bind and receive
        // output, but the input handler ignores their keystrokes.
        if (ClientPermissionManager.getInstance(session).terminalAccess == TerminalAccessLevel.Disabled) return
        // Subscriptions made with this lifetime end when either the service or the shell
        // connection ends.
        val lifetime = serviceLifetime.intersect(connector.lifetime)

        // A client-created session model is reused. Otherwise a Host-origin model is created with
        // the current title and published under the id.
        val existingTerminalSession = terminalModel.sessions[id]
        val sessionModel = existingTerminalSession ?: RdTerminalSession(RdTerminalSessionOrigin.Host, null).apply {
            title.set(RdTerminalTitle.fromTerminalTitle(widget.terminalTitle))
            terminalModel.sessions[id] = this
        }

        // Only a model that already existed can hit this early return. A repeated bind for an id
        // seen before returns here, while a freshly created model always continues.
        if (existingTerminalSession != null && id in bindSessions) return
        bindSessions += id

        // Title tracking is turned on so that titles set by running applications reach the title
        // listener installed below.
        widget.terminalTitle.change {
            trackTerminalApplicationTitleChanges = true
        }
        bindTerminalTitle(widget.terminalTitle, lifetime, sessionModel.title)

        // Update the user focus whenever the tab's display name changes
        TerminalToolWindowManager.getInstance(widget.project).getContainer(widget.asNewWidget())?.content?.apply {
            // The listener stays on the tab content until the lifetime ends, then it is removed.
            val listener = PropertyChangeListener {
              if (it.propertyName == "displayName") {
                UserFocusManager.getInstance(widget.project).updateCurrentFocus()
              }
            }
            addPropertyChangeListener(listener)
            lifetime.onTermination { removePropertyChangeListener(listener) }
        }

        connector.closed.advise(lifetime) {
            sessionModel.closed.set(true)
        }
        // Only the controller session may close the real shell connection when the model is marked
        // closed.
        if (session.isController) {
            sessionModel.closed.whenTrue(lifetime) { connector.connector.close() }
        }
        sessionModel.input.advise(lifetime) {
            // check that access level has not been changed since terminal was created on the client
            if (ClientPermissionManager.getInstance(session).terminalAccess != TerminalAccessLevel.FullAccess) return@advise

            if (session.isController) {
              UnattendedHostActivityTracker.getInstance().controllerActivity()
            }
            val bytes = it.toByteArray()
            // A carriage return (byte 13) counts as Enter only when no command is running. If that
            // check fails, it reports false, so a carriage return is still treated as Enter.
            val isEnter = it.any { it == 13.toByte() } && !hasRunningCommandsSafe(widget)

            // send input to backend terminal
            connector.write(bytes)

            if (isEnter) {
                widget.handleEnterPressed()
            } else {
                widget.handleAnyKeyPressed()
            }
        }

        // initial sync
        val initialSyncLifetimeDef = lifetime.createNested()
        // The nested lifetime is ended inside the handler, so the snapshot and the output
        // subscription happen once. The output subscription uses the outer lifetime and outlives
        // it.
        val initialSyncLifetime = initialSyncLifetimeDef.lifetime
        sessionModel.outputConnected.whenTrue(initialSyncLifetime) {
            if (ClientPermissionManager.getInstance(session).terminalAccess != TerminalAccessLevel.Disabled) {
                // The screen snapshot is sent before output streaming begins, so the client starts
                // from the current screen.
                sessionModel.initialState.set(widget.createScreenStateModel())
            }
            connector.output.advise(lifetime) {
                if (ClientPermissionManager.getInstance(session).terminalAccess != TerminalAccessLevel.Disabled) {
                    sessionModel.output.fire(it)
                }
            }
            initialSyncLifetimeDef.terminate()
        }

        // Forwarding is for this client, so it ends with the service or the shell connection,
        // whichever comes first.
        sessionModel.portForwardingSession.value = setupPortForwarding(lifetime, connector, widget)

        widget.syncTerminalSize(sessionModel)
        widget.syncTerminalScrolling(sessionModel, id)
    }

    /**
     * A missing default title falls back to the localized generic terminal title.
     */
    private fun RdTerminalTitle.Companion.fromTerminalTitle(terminalTitle: TerminalTitle): RdTerminalTitle {
        return RdTerminalTitle(
            terminalTitle.userDefinedTitle,
            terminalTitle.applicationTitle,
            terminalTitle.defaultTitle ?: ExecutionBundle.message("terminal.default.title"),
        )
    }

    private fun RdTerminalSize.Companion.fromTerminalSize(termSize: TermSize): RdTerminalSize {
        return RdTerminalSize(termSize.columns, termSize.rows)
    }

    /**
     * Makes sure only the first hasRunningCommands failure is logged. Later failures return false
     * without a log entry.
     */
    private var hasRunningCommandsErrorAlreadyReported = false

    private fun hasRunningCommandsSafe(widget: ShellTerminalWidget): Boolean {
        return try {
            widget.hasRunningCommands()
        } catch (ex: Throwable) {
            if (!hasRunningCommandsErrorAlreadyReported) {
                Logger.getInstance(BackendTerminalHost::class.java).warn(ex)
                hasRunningCommandsErrorAlreadyReported = true
            }
            false
        }
    }

    /**
     * For client-origin sessions, sizes arriving from the remote side resize the terminal. For
     * host-origin sessions, the terminal's size is published now and again on every resize.
     */
    private fun ShellTerminalWidget.syncTerminalSize(model: RdTerminalSession) {
        if (model.origin == RdTerminalSessionOrigin.Client) {
            model.size.advise(serviceLifetime) { clientTermSize, source ->
                if (source == RdEventSource.Local) return@advise
                // A zero dimension is ignored entirely. A negative dimension keeps the current
                // one: for example, 120 by -1 on an 80x24 terminal becomes 120x24.
                if (clientTermSize.width == 0 || clientTermSize.height == 0) return@advise
                val width = if (clientTermSize.width > 0) clientTermSize.width else terminal.terminalWidth
                val height = if (clientTermSize.height > 0) clientTermSize.height else terminal.terminalHeight
                TermSize(width, height).also {
                    terminal.resize(it, RequestOrigin.User)
                    ttyConnector.resize(it)
                }
            }
        } else {
            model.size.set(RdTerminalSize.fromTerminalSize(terminal.size))
            val resizeListener = object : TerminalResizeListener {
                override fun onResize(newTermSize: TermSize, origin: RequestOrigin) {
                    // The terminal's size is reread here instead of using newTermSize.
                    model.size.set(RdTerminalSize.fromTerminalSize(terminal.size))
                }
            }
            terminal.addResizeListener(resizeListener)
            serviceLifetime.onTermination {
                terminal.removeResizeListener(resizeListener)
            }
        }
    }

    /**
     * A local scroll is published only while this client follows the host. A remote scroll moves
     * the host panel when the host follows this client, and it is relayed to each non-local
     * follower's session with the same id.
     */
    private fun ShellTerminalWidget.syncTerminalScrolling(model: RdTerminalSession, id: String) {
        val verticalScrollModel = terminalPanel.verticalScrollModel

        val followMeManager = ClientFollowMeManager.getInstance(session)
        verticalScrollModel.addChangeListener {
            if (followMeManager.isFollowingHost) {
                model.scroll.set(verticalScrollModel.value)
            }
        }

        model.scroll.advise(serviceLifetime) { clientScroll, source ->
            if (source != RdEventSource.Remote) {
                return@advise
            }

            if (followMeManager.isFollowedByHost) {
                verticalScrollModel.value = clientScroll
            }

            for (followerSession in followMeManager.followerSessions) {
                if (followerSession.isLocal) {
                    continue
                }
                // A follower that has no session model for this id is left unchanged.
                val sessionModel = getInstance(followerSession).terminalModel.sessions[id]
                sessionModel?.scroll?.set(clientScroll)
            }
        }
    }

    /**
     * Seeds the property from the widget's title. Remote edits change only the user-defined title,
     * and local title changes are posted back to the property on the UI thread.
     */
    private fun bindTerminalTitle(
        terminalTitle: TerminalTitle,
        lifetime: Lifetime,
        property: IProperty<RdTerminalTitle>,
    ) {
        property.set(RdTerminalTitle.fromTerminalTitle(terminalTitle))
        property.advise(lifetime) { newValue, source ->
            if (source == RdEventSource.Local) return@advise
            // A null remote value clears the user-defined title.
            terminalTitle.change { userDefinedTitle = newValue?.userDefinedTitle }
        }
        terminalTitle.addTitleListener(
            object : TerminalTitleListener {
              override fun onTitleChanged(terminalTitle: TerminalTitle) {
                val value = RdTerminalTitle.fromTerminalTitle(terminalTitle)
                application.invokeLater { property.set(value) }
              }
            },
            lifetime.createNestedDisposable("backend terminal host"),
        )
    }

    /**
     * Resolved from the session's protocol model on every access rather than cached.
     */
    private val terminalModel get() = session.protocolModel.terminalModel
    companion object {
        /**
         * Fails with an error when the session has no such service instead of returning null.
         */
        fun getInstance(session: ClientProjectSession): BackendTerminalHost =
            session.getService(BackendTerminalHost::class.java) ?: error("Can't find service for $session")
    }
}
