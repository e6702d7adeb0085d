// Stand-in for the host's project: a named container of project services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.util.messages.MessageBus

interface Project : ComponentManager {
  val name: String
  val basePath: String?
  val messageBus: MessageBus
}

class ProjectImpl(override val name: String, override val basePath: String?) :
  ComponentManagerImpl(listOf("com.intellij.projectService"), Service.Level.PROJECT), Project {
  override val messageBus = MessageBus("projectListeners")
  override fun toString(): String = "Project($name)"
}
