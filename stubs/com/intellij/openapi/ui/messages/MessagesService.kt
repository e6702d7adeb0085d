// Stand-in for the host's message dialogs: with no screen, a dialog prints its message and options.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, parentComponent: Component?, message: String?, title: String?, options: Array<String>, icon: Icon?, doNotAskOption: Any?) {
    println("[dialog] ${title.orEmpty()}: ${message.orEmpty()} ${options.toList()}")
  }

  companion object {
    private val instance = MessagesService()
    fun getInstance(): MessagesService = instance
  }
}
