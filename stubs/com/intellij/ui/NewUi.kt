// Stand-in for the host's switch between the new and the classic user interface.
package com.intellij.ui

import javax.swing.Icon

object ExperimentalUI {
  @Volatile
  private var newUi = true

  @JvmStatic
  fun isNewUI(): Boolean = newUi

  @JvmStatic
  fun setNewUI(value: Boolean) {
    newUi = value
  }
}

object NewUiValue {
  @Volatile
  private var override: Boolean? = null

  /** The value for this session, overriding the stored one. */
  fun overrideNewUiForOneRemDevSession(value: Boolean) {
    override = value
  }

  fun isEnabled(): Boolean = override ?: ExperimentalUI.isNewUI()
}

object IconManager {
  /** Lets icons load; the argument chooses a loader, null the default. With no screen there are none to load. */
  fun activate(loader: ((String) -> Icon?)?) = Unit
}
