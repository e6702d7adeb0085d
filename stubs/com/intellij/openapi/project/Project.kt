// Stand-in for the host's project: a named container of project services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Key
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

interface Project : ComponentManager {
  val name: String
  val basePath: String?
  val messageBus: MessageBus

  fun <T> putUserData(key: Key<T>, value: T?)
}

class ProjectImpl(override val name: String, override val basePath: String?) :
  ComponentManagerImpl(listOf("com.intellij.projectService"), Service.Level.PROJECT), Project {
  override val messageBus = MessageBus("projectListeners")
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  override fun toString(): String = "Project($name)"
}
