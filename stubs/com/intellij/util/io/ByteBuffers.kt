// Stand-in for the host's byte-buffer helpers.
package com.intellij.util.io

import java.nio.ByteBuffer

/** The buffer's remaining bytes, copied. */
fun ByteBuffer.toByteArray(): ByteArray = ByteArray(remaining()).also { duplicate().get(it) }
