// Stand-in for the host's application: the container of application services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.util.messages.MessageBus
import java.util.concurrent.Executors

interface Application : ComponentManager {
  val messageBus: MessageBus

  /** Runs [runnable] later on the application's event thread. */
  fun invokeLater(runnable: Runnable)

  /** Runs [runnable] on the application's event thread, after what is queued there, and waits for it. */
  fun invokeAndWait(runnable: Runnable)
}

class ApplicationImpl : ComponentManagerImpl(listOf("com.intellij.applicationService"), Service.Level.APP), Application {
  private val eventThread = Executors.newSingleThreadExecutor { Thread(it, "application event thread").apply { isDaemon = true } }

  override val messageBus = MessageBus("applicationListeners")

  override fun invokeLater(runnable: Runnable) = eventThread.execute(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    eventThread.submit(runnable).get()
  }

  override fun toString(): String = "Application"
}

object ApplicationManager {
  private val instance: Application by lazy { ApplicationImpl() }

  @JvmStatic
  fun getApplication(): Application = instance
}
