// Stand-in for the host's text editor.
package com.intellij.openapi.editor

interface Editor
