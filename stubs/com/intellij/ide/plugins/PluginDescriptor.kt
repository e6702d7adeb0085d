// Stand-in for the host's plug-in loader: reads META-INF/plugin.xml and creates the classes it declares.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptor {
  /** An element of plugin.xml: its qualified tag name (extensions get their namespace) and attributes. */
  class Declaration(val name: String, val attributes: Map<String, String>)

  val declarations: List<Declaration> by lazy {
    val stream = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: error("No META-INF/plugin.xml")
    val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    root.children().flatMap { group ->
      val prefix = if (group.tagName == "extensions") group.getAttribute("defaultExtensionNs") + "." else group.tagName + "."
      group.children().map { element ->
        val attributes = (0 until element.attributes.length).associate { element.attributes.item(it).let { a -> a.nodeName to a.nodeValue } }
        Declaration(prefix + element.tagName, attributes)
      }
    }
  }

  fun declarations(name: String): List<Declaration> = declarations.filter { it.name == name }

  private val listeners = HashMap<String, List<Any>>()

  /** The listeners plugin.xml declares for [topic] in [group] (applicationListeners or projectListeners), created once. */
  @Suppress("UNCHECKED_CAST")
  fun <T> listeners(group: String, topic: Class<T>): List<T> = synchronized(listeners) {
    listeners.getOrPut("$group/${topic.name}") {
      declarations("$group.listener").filter { it.attributes["topic"] == topic.name }.map { instantiate(it.attributes.getValue("class")) }
    } as List<T>
  }

  /** Creates [className] with the constructor whose parameters [arguments] fill; private classes too. */
  fun instantiate(className: String, vararg arguments: Any): Any {
    val constructor = Class.forName(className).declaredConstructors
      .filter { c -> c.parameterTypes.all { type -> arguments.any { type.isInstance(it) } } }
      .maxByOrNull { it.parameterCount } ?: error("No constructor of $className takes ${arguments.toList()}")
    constructor.isAccessible = true
    return constructor.newInstance(*constructor.parameterTypes.map { type -> arguments.first { type.isInstance(it) } }.toTypedArray())
  }

  private fun Element.children(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}
