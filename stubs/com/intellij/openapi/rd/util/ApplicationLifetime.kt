// Stand-in for the host's lifetime of the application: it ends when the application is disposed.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.rd.defineNestedLifetime
import com.jetbrains.rd.util.lifetime.Lifetime

private var applicationLifetime: Lifetime? = null

val Application.lifetime: Lifetime
  get() = synchronized(Application::class.java) { applicationLifetime ?: defineNestedLifetime().also { applicationLifetime = it } }
