// Stand-in for the host's message bus: a topic's publisher calls the listeners plugin.xml declares for it.
package com.intellij.util.messages

import com.intellij.ide.plugins.PluginDescriptor
import java.lang.reflect.Proxy

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus(private val listenersGroup: String) {
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      PluginDescriptor.listeners(listenersGroup, topic.listenerClass).forEach { method.invoke(it, *(args ?: emptyArray())) }
      null
    })
}
