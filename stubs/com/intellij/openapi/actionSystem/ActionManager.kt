// Stand-in for the host's actions: those plugin.xml declares, by id.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginDescriptor

abstract class AnAction {
  abstract fun actionPerformed()
}

class ActionManager {
  private val actions = HashMap<String, AnAction>()

  fun getAction(id: String): AnAction? = synchronized(actions) {
    actions[id] ?: PluginDescriptor.declarations("actions.action").firstOrNull { it.attributes["id"] == id }
      ?.let { PluginDescriptor.instantiate(it.attributes.getValue("class")) as AnAction }
      ?.also { actions[id] = it }
  }

  /**
   * Calls the action directly, with no event, unlike the host's.
   */
  fun tryToExecute(action: AnAction) = action.actionPerformed()

  companion object {
    private val instance = ActionManager()
    fun getInstance(): ActionManager = instance
  }
}
