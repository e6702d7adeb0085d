// Stand-in for the host's mark of a light service, created without a plugin.xml entry.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}
