package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire

/** Tells those who follow the user's focus in a project that it changed. */
@Service(Service.Level.PROJECT)
class UserFocusManager {
  /**
   * Carries Unit: only the fact of a change, nothing about the new focus.
   */
  val focusChanged = Signal<Unit>()

  fun updateCurrentFocus() = focusChanged.fire()

  companion object {
    // A project-level service: one instance for each project.
    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
