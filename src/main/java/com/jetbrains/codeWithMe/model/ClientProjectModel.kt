package com.jetbrains.codeWithMe.model

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.defineNestedLifetime
import com.jetbrains.rd.protocol.SolutionExtListener
import java.util.concurrent.ConcurrentHashMap

/**
 * The protocol model shared with the client of one project session; each extension is created on
 * first use, and the listeners of its type hear of it.
 */
class ClientProjectModel(private val session: ClientProjectSession) {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(type: Class<T>, create: () -> T): T {
    // created is set only by the call whose create ran, so the listeners hear of each type once,
    // even when calls race.
    var created: T? = null
    @Suppress("UNCHECKED_CAST")
    val extension = extensions.computeIfAbsent(type) { create().also { created = it } } as T
    // Fired after computeIfAbsent returns, so listeners never run while the map is being updated.
    created?.let { SolutionExtListener.fireExtensionCreated(session.defineNestedLifetime(), session, it) }
    return extension
  }
}
