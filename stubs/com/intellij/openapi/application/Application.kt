// Stand-in for the host's application: the container of application services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service

interface Application : ComponentManager

class ApplicationImpl : ComponentManagerImpl(listOf("com.intellij.applicationService"), Service.Level.APP), Application {
  override fun toString(): String = "Application"
}

object ApplicationManager {
  private val instance: Application by lazy { ApplicationImpl() }

  @JvmStatic
  fun getApplication(): Application = instance
}
