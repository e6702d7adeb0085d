// Stand-in for the terminal emulator library's terminal size.
package com.jediterm.core.util

data class TermSize(val columns: Int, val rows: Int)
