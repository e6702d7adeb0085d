// Stand-in for the host's terminal title: a user-defined, an application-set and a default title.
package com.intellij.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

interface TerminalTitleListener {
  fun onTitleChanged(terminalTitle: TerminalTitle)
}

class TerminalTitle {
  data class State(
    var userDefinedTitle: String? = null,
    var applicationTitle: String? = null,
    var defaultTitle: String? = null,
    var trackTerminalApplicationTitleChanges: Boolean = false,
  )

  private val listeners = CopyOnWriteArrayList<TerminalTitleListener>()

  @Volatile
  private var state = State()

  val userDefinedTitle: String? get() = state.userDefinedTitle
  val applicationTitle: String? get() = state.applicationTitle
  val defaultTitle: String? get() = state.defaultTitle
  val trackTerminalApplicationTitleChanges: Boolean get() = state.trackTerminalApplicationTitleChanges

  /** Changes the state; listeners hear of it when it differs from before. */
  fun change(block: State.() -> Unit) {
    val changed = synchronized(this) {
      val old = state
      state = old.copy().apply(block)
      state != old
    }
    if (changed) listeners.forEach { it.onTitleChanged(this) }
  }

  /** The listener is removed when [parentDisposable] is disposed. */
  fun addTitleListener(listener: TerminalTitleListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }
}
