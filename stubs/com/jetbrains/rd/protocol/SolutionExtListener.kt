// Stand-in for the maker's protocol: listeners told when a client's protocol model gets an extension of their type.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType

interface SolutionExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)

  companion object {
    val EP_NAME = ExtensionPointName<SolutionExtListener<*>>("com.jetbrains.rdct.solutionExtListener")

    /** Tells the listeners declared for the model's type. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> fireExtensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T) = EP_NAME.extensionList
      .filter { listener ->
        listener.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
          .any { it.rawType == SolutionExtListener::class.java && it.actualTypeArguments[0] == model.javaClass }
      }
      .forEach { (it as SolutionExtListener<T>).extensionCreated(lifetime, session, model) }
  }
}
