// Stand-in for the host's programming-language descriptor.
package com.intellij.lang

/**
 * Duplicate ids are not checked here, unlike the host's Language, which throws for an id
 * registered twice.
 */
open class Language(val id: String)
