/*
 * A single logger, named for the terminal package, for module-internal use.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.diagnostic.Logger

internal val LOG: Logger = Logger.getInstance("#com.jetbrains.rdserver.terminal")
