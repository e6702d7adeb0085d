// Stand-in for the terminal emulator library's origin of a request.
package com.jediterm.terminal

enum class RequestOrigin { User }
