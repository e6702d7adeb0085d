// Stand-in for the host's project manager: the default project and the projects opened from a path.
package com.intellij.openapi.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

@Service
class ProjectManager {
  val defaultProject: Project = ProjectImpl("Default", null)

  val openProjects: MutableList<Project> = CopyOnWriteArrayList()

  /** Opens the project at [path], or returns it if it is open. */
  fun openProject(path: String): Project = synchronized(openProjects) {
    val basePath = Path.of(path).toAbsolutePath().normalize()
    openProjects.firstOrNull { it.basePath == basePath.toString() }
      ?: ProjectImpl(basePath.fileName?.toString() ?: basePath.toString(), basePath.toString()).also { openProjects += it }
  }

  companion object {
    fun getInstance(): ProjectManager = application.service()
  }
}
