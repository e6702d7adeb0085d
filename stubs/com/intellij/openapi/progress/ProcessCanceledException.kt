// Stand-in for the host's exception that cancels a running operation.
package com.intellij.openapi.progress

/**
 * Not a ControlFlowException here, unlike the host's, so checks for that marker miss it.
 */
class ProcessCanceledException : RuntimeException()
