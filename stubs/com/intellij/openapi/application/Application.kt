// Stand-in for the host's application: the container of application services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.util.messages.MessageBus
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

interface Application : ComponentManager {
  val messageBus: MessageBus

  /** Runs [runnable] later on the application's event thread. */
  fun invokeLater(runnable: Runnable)

  /** Runs [runnable] on the application's event thread, after what is queued there, and waits for it. */
  fun invokeAndWait(runnable: Runnable)

  val isHeadlessEnvironment: Boolean

  /** Disposes the application and ends it. */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean)
}

class ApplicationImpl : ComponentManagerImpl(listOf("com.intellij.applicationService"), Service.Level.APP), Application {
  private val eventThread = Executors.newSingleThreadExecutor { Thread(it, "application event thread").apply { isDaemon = true } }

  override val messageBus = MessageBus("applicationListeners")

  override fun invokeLater(runnable: Runnable) = eventThread.execute(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    eventThread.submit(runnable).get()
  }

  override val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()

  /** Completed with the process's exit code once the application has exited; the host's main ends the process with it. */
  val exitCode = CompletableFuture<Int>()

  /**
   * Ignores force, exitConfirmed and restart, unlike the host's exit: it never asks, never
   * restarts and always exits with 0.
   */
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    if (exitCode.isDone) return
    Disposer.dispose(this)
    exitCode.complete(0)
  }

  override fun toString(): String = "Application"
}

object ApplicationManager {
  private val instance: Application by lazy { ApplicationImpl() }

  @JvmStatic
  fun getApplication(): Application = instance
}
