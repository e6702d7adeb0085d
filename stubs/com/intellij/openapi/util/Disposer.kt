// Stand-in for the host's tree of disposables: disposing a parent disposes its children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable): Unit = synchronized(children) {
    children.getOrPut(parent) { ArrayList() } += child
  }

  fun dispose(disposable: Disposable) {
    val nested = synchronized(children) { children.remove(disposable) } ?: emptyList()
    nested.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
