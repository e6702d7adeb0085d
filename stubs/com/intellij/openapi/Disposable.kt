// Stand-in for the host's disposable objects.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
