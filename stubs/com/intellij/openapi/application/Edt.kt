// Stand-in for the host's coroutine context of the application's event thread, and modality states.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = ApplicationManager.getApplication().invokeLater(block)
}

/** Runs coroutines on the application's event thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()
    fun any(): ModalityState = ANY
  }
}

private class ModalityElement : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityElement>
}

/**
 * Ignores the modality state, unlike the host's element, which carries it.
 */
fun ModalityState.asContextElement(): CoroutineContext = ModalityElement()
