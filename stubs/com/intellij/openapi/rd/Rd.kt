// Stand-in for the host's glue between disposables, lifetimes and changes that come from a client.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty

/** Where a change to a protocol value was made: on this side, or by the client. */
enum class RdEventSource {
  Local, Remote;

  companion object {
    private val current = ThreadLocal.withInitial { Local }

    /** Runs [block] as a change that came from the client. */
    fun <T> remote(block: () -> T): T {
      val previous = current.get()
      current.set(Remote)
      try {
        return block()
      } finally {
        current.set(previous)
      }
    }

    val currentSource: RdEventSource get() = current.get()
  }
}

fun <T> IProperty<T>.advise(lifetime: Lifetime, handler: (T, RdEventSource) -> Unit) =
  advise(lifetime) { handler(it, RdEventSource.currentSource) }

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition = LifetimeDefinition().also { definition ->
  Disposer.register(this) { definition.terminate() }
}

/** A disposable that is disposed when this lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "lifetime"): Disposable {
  val disposable = object : Disposable {
    override fun dispose() = Unit
    override fun toString() = debugName
  }
  onTermination { Disposer.dispose(disposable) }
  return disposable
}
