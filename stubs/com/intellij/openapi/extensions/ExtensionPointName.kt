// Stand-in for the host's extension points: the implementations plugin.xml declares under a name.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginDescriptor

class ExtensionPointName<T : Any>(val name: String) {
  /** Created once, in the order plugin.xml declares them. */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> by lazy {
    PluginDescriptor.declarations(name).map { PluginDescriptor.instantiate(it.attributes.getValue("implementation")) as T }
  }
}
