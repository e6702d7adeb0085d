package com.jetbrains.rdserver.ui.converters

import com.jetbrains.codeWithMe.model.RdTerminalScreenState
import org.jetbrains.plugins.terminal.ShellTerminalWidget

/** The widget's screen as the client gets it before the output that follows. */
fun ShellTerminalWidget.createScreenStateModel(): RdTerminalScreenState =
  RdTerminalScreenState(terminal.screenLines, terminal.terminalWidth, terminal.terminalHeight)
