package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/**
 * packArguments spreads the varargs into a new array, so the caller's array is not the one passed
 * on.
 */
object ReflectionUtil {
  /** The arguments of a reflective call, as Method.invoke takes them. */
  fun packArguments(vararg args: Any?): Array<Any?> = arrayOf(*args)

  /**
   * Would resolve a method from a hidden reference; the references' table is not in this source,
   * so it fails.
   */
  fun findMethod(id: Long, key: Long): Method =
    throw UnsupportedOperationException("Method reference $id is hidden and cannot be resolved in this source")
}
