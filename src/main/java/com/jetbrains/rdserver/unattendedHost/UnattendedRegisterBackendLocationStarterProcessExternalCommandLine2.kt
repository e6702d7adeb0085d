/*
 * Creates a directory and any missing parent directories after first calling the shared
 * UnattendedHostRemoteControlHandler.controlFlowFlag hook. The object also holds a private
 * character-XOR decoder that runs once, while the object is initialized, to fill errorMessage.
 */
package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

internal object UnattendedRegisterBackendLocationStarterProcessExternalCommandLine2 {
    fun createDirectories(userProvidedDist: Path): Path {
        UnattendedHostRemoteControlHandler.controlFlowFlag()
        // The path given is returned. An existing directory is not an error, but an existing
        // non-directory file makes this call throw FileAlreadyExistsException.
        return Files.createDirectories(userProvidedDist)
    }

    private fun passThrough(e: IllegalStateException): IllegalStateException {
        return e
    }

    private val errorMessage = UnattendedRegisterBackendLocationStarterProcessExternalCommandLine2.decode("")

    // XORs each char with a key that cycles through seven values
    private fun decode(input: String): String {
        val source = input.toCharArray()
        var index = 0
        var chars = source
        var length = source.size
        for (position in 0 until length) {
            val item = chars[position]
            // The key for position p is table entry p mod 7, XORed with 53, so the eighth char
            // reuses the first entry.
            val code = arrayOf(59, 116, 77, 56, 106, 23, 51)[index++ % 7]
            chars[position] = item.toInt().xor(code xor 53).toChar()
        }

        return String(chars).intern()
    }
}
