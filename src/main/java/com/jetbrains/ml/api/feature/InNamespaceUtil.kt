package com.jetbrains.ml.api.feature

/**
 * Renames features into a namespace: with namespace "ns" and separator '.', "size" becomes "ns.size".
 */
interface InNamespaceUtil {
  val namespace: String
  val namespaceSeparator: Char

  /**
   * The same value and type under the namespaced name.
   */
  fun Feature.toGlobal(): Feature {
    // The type parameter ties the value's cast to the declaration's type; the cast is unchecked.
    @Suppress("UNCHECKED_CAST")
    fun <T> capturing(type: FeatureValueType<T>): Feature =
      type.instantiate("$namespace$namespaceSeparator${declaration.name}", declaration.lazyDescription, value as T)
    // Keeps the original kind and description; only the name changes.
    return capturing(declaration.type)
  }
}
