package com.jetbrains.rd.platform.codeWithMe.permissions

/** What a client may do with terminals: nothing, watch them, or also type into them. */
enum class TerminalAccessLevel { Disabled, Readonly, FullAccess }
