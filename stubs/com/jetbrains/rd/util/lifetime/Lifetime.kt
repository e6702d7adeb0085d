// Stand-in for the maker's reactive library: lifetimes that end once and run their termination actions.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime internal constructor() {
  private val actions = CopyOnWriteArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  /** Runs [action] when this lifetime ends; at once if it has ended. */
  fun onTermination(action: () -> Unit) {
    actions += action
    if (!isAlive && actions.remove(action)) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    onTermination { nested.terminate() }
  }

  internal fun terminateLifetime() {
    synchronized(this) {
      if (!isAlive) return
      isAlive = false
    }
    while (actions.isNotEmpty()) actions.removeAt(actions.size - 1)()
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateLifetime()
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

/** A lifetime that ends as soon as either of the two ends. */
fun Lifetime.intersect(other: Lifetime): Lifetime = createNested().also { other.onTermination { it.terminate() } }
