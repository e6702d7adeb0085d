// Stand-in for the host's mark of exceptions that steer control flow rather than report errors.
package com.intellij.openapi.diagnostic

interface ControlFlowException
