// Stand-in for the host's tool-window content (a tab), telling listeners when its properties change.
package com.intellij.ui.content

import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport

class Content(displayName: String) {
  private val support = PropertyChangeSupport(this)

  var displayName: String = displayName
    set(value) {
      val old = field
      field = value
      support.firePropertyChange("displayName", old, value)
    }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = support.addPropertyChangeListener(listener)

  fun removePropertyChangeListener(listener: PropertyChangeListener) = support.removePropertyChangeListener(listener)
}
