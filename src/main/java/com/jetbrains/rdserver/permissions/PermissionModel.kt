package com.jetbrains.rdserver.permissions

import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel

/** The permissions a client holds. */
data class PermissionModel(val terminalAccess: TerminalAccessLevel)
