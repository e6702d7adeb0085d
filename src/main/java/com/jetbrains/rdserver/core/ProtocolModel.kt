package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.ClientProjectModel

/** The protocol model shared with this session's client. */
val ClientProjectSession.protocolModel: ClientProjectModel
  get() = service()
