// Stand-in for the host's plug-in identifier.
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
  companion object {
    fun getId(idString: String): PluginId = PluginId(idString)
  }
}
