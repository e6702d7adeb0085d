// Stand-in for the host's typed keys of user data.
package com.intellij.openapi.util

class Key<T> {
  companion object {
    /**
     * The name is dropped here, unlike the host's Key, whose toString gives it.
     */
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key()
  }
}
