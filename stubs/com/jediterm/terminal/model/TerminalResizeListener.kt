// Stand-in for the terminal emulator library's resize listener.
package com.jediterm.terminal.model

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin

interface TerminalResizeListener {
  fun onResize(newTermSize: TermSize, origin: RequestOrigin)
}
