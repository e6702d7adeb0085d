// Stand-in for the host's client sessions: the local user's and each connected remote client's, per application and project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only three kinds here; the host's enum also has others, such as CONTROLLER and GUEST.
 */
enum class ClientKind { LOCAL, REMOTE, ALL }

interface ClientAppSession : ComponentManager {
  val clientId: ClientId
  val isLocal: Boolean
  val isController: Boolean
  val projectSessions: List<ClientProjectSession>
}

interface ClientProjectSession : ComponentManager {
  val clientId: ClientId
  val project: Project
  val appSession: ClientAppSession
  val isLocal: Boolean get() = appSession.isLocal
  val isController: Boolean get() = appSession.isController
}

/** A client's services are the ones plugin.xml declares with client="remote" (or "all", or "local" for the local user). */
private fun acceptsClient(attributes: Map<String, String>, isLocal: Boolean) =
  attributes["client"] == "all" || attributes["client"] == if (isLocal) "local" else "remote"

class ClientAppSessionImpl(override val clientId: ClientId, override val isLocal: Boolean, override val isController: Boolean) :
  ComponentManagerImpl(listOf("com.intellij.applicationService"), null), ClientAppSession {
  override val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()
  override fun acceptsService(attributes: Map<String, String>) = acceptsClient(attributes, isLocal)
  override fun toString() = "ClientAppSession(${clientId.value})"
}

class ClientProjectSessionImpl(override val appSession: ClientAppSessionImpl, override val project: Project) :
  ComponentManagerImpl(listOf("com.intellij.projectService"), null), ClientProjectSession {
  override val clientId: ClientId get() = appSession.clientId
  override fun acceptsService(attributes: Map<String, String>) = acceptsClient(attributes, isLocal)
  override fun toString() = "ClientProjectSession(${clientId.value}, ${project.name})"
}

/** The host's register of sessions: the local one always, remote ones while their clients are connected. */
object ClientSessionsManager {
  private val appSessions = CopyOnWriteArrayList<ClientAppSessionImpl>(listOf(ClientAppSessionImpl(ClientId.getLocalId(), true, true)))

  val localSession: ClientAppSession get() = appSessions.first()

  fun appSessions(kind: ClientKind): List<ClientAppSession> = appSessions.filter { kind == ClientKind.ALL || it.isLocal == (kind == ClientKind.LOCAL) }

  fun connectClient(clientId: ClientId, isController: Boolean): ClientAppSessionImpl =
    ClientAppSessionImpl(clientId, false, isController).also { appSessions += it }

  fun disconnectClient(session: ClientAppSessionImpl) {
    appSessions -= session
    session.projectSessions.forEach { Disposer.dispose(it) }
    Disposer.dispose(session)
  }

  /** The session of [appSession] in [project], opened on first request; the plug-in's listeners hear of a remote one. */
  fun getProjectSession(appSession: ClientAppSession, project: Project): ClientProjectSession {
    // Creates the session on demand; the host's lookup returns null for a client with no session
    // in the project.
    val (session, opened) = synchronized(this) {
      appSession.projectSessions.firstOrNull { it.project === project }?.let { it to false }
        ?: ClientProjectSessionImpl(appSession as ClientAppSessionImpl, project).let { session ->
          appSession.projectSessions += session
          Disposer.register(project, session)
          session to true
        }
    }
    if (opened && !session.isLocal) {
      project.messageBus.syncPublisher(RemoteClientSessionListener.TOPIC).projectSessionInitialized(session.defineNestedLifetime(), session)
    }
    return session
  }
}

object ClientSessionsUtil {
  /**
   * Visits every app session's project session, creating missing ones, where the host visits only
   * sessions that already exist.
   */
  fun forEachSession(project: Project, kind: ClientKind, action: (ClientProjectSession) -> Unit) =
    ClientSessionsManager.appSessions(kind).map { ClientSessionsManager.getProjectSession(it, project) }.forEach(action)

  /** The session of the client this thread works for. */
  fun getCurrentSession(project: Project): ClientProjectSession {
    val appSession = ClientSessionsManager.appSessions(ClientKind.ALL).firstOrNull { it.clientId == ClientId.currentOrNull }
      ?: ClientSessionsManager.localSession
    return ClientSessionsManager.getProjectSession(appSession, project)
  }
}
