// Stand-in for the host's component containers (application, project, client session) and their services.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

interface ComponentManager : Disposable {
  fun <T : Any> getService(serviceClass: Class<T>): T?
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("No service ${T::class.java.name} in $this")

/**
 * Never suspends here: the service is created on the calling thread, where the host's version can
 * suspend while it loads.
 */
suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service()

/**
 * Creates each service once, on first request: the implementation plugin.xml declares for it under
 * one of [serviceTags], or a light service whose @Service levels include [level]. Its constructor
 * may take this container. Disposing the container disposes its services.
 */
abstract class ComponentManagerImpl(private val serviceTags: List<String>, private val level: Service.Level?) : ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  protected open fun acceptsService(attributes: Map<String, String>): Boolean = "client" !in attributes

  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    @Suppress("UNCHECKED_CAST")
    services[serviceClass]?.let { return it as T }
    val implementation = PluginDescriptor.declarations.firstOrNull {
      it.name in serviceTags && acceptsService(it.attributes) &&
      (it.attributes["serviceInterface"] ?: it.attributes["serviceImplementation"]) == serviceClass.name
    }?.attributes?.get("serviceImplementation")
      ?: serviceClass.name.takeIf { serviceClass.getAnnotation(Service::class.java)?.value?.contains(level) == true }
      ?: return null
    synchronized(services) {
      @Suppress("UNCHECKED_CAST")
      return services.getOrPut(serviceClass) {
        PluginDescriptor.instantiate(implementation, this).also { if (it is Disposable) Disposer.register(this, it) }
      } as T
    }
  }

  override fun dispose() = services.clear()
}
