/*
 * Shuts down the running IntelliJ application through ApplicationManager, after first calling the
 * shared controlFlowFlag hook. Like its siblings, the object fills errorMessage by running a
 * private XOR decoder once, while the object is initialized.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager

internal object UnattendedRegisterBackendLocationStarterStart2 {
    fun exitApplication() {
        UnattendedHostRemoteControlHandler.controlFlowFlag()
        // The arguments are force = false, exitConfirmed = true and restart = false. This asks for
        // an ordinary, non-forced exit without a confirmation prompt, and without a relaunch.
        ApplicationManager.getApplication().exit(false, true, false)
    }

    private fun passThrough(e: IllegalStateException): IllegalStateException {
        return e
    }

    private val errorMessage = UnattendedRegisterBackendLocationStarterStart2.decode("")

    // XORs each char with a key that cycles through seven values
    private fun decode(input: String): String {
        val source = input.toCharArray()
        var index = 0
        var chars = source
        var length = source.size
        for (position in 0 until length) {
            val item = chars[position]
            val code = arrayOf(75, 63, 13, 22, 108, 44, 94)[index++ % 7]
            // Each char is XORed with table entry index mod 7, XORed again with 120.
            chars[position] = item.toInt().xor(code xor 120).toChar()
        }

        return String(chars).intern()
    }
}
