package com.jetbrains.rdserver.links

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

/** Writes the links that clients open to connect, for other tools to read. */
fun interface LinksWriter {
  fun writeLinks(standardUrl: String, webLinkUrl: String)
}

class LinksWriterProvider {
  /** Writes the links, one a line, to links.txt in the system directory. */
  fun getLinksWriter(): LinksWriter = LinksWriter { standardUrl, webLinkUrl ->
    val file: Path = PathManager.getSystemDir().resolve("links.txt")
    // The system directory may not exist yet, and Files.write would fail without it.
    Files.createDirectories(file.parent)
    // Overwrites the file on each call: the standard URL on the first line, the web link on the
    // second.
    Files.write(file, listOf(standardUrl, webLinkUrl))
  }

  companion object {
    val INSTANCE = LinksWriterProvider()
  }
}
