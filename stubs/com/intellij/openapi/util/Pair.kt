// Stand-in for the host's pair of values.
package com.intellij.openapi.util

/**
 * Equality here is by identity, unlike the host's Pair, which compares both values.
 */
open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B)
