package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

/** The unattended host's messages, from messages/CodeWithMeUnattendedHostBundle.properties. */
internal object CodeWithMeUnattendedHostBundle {
  /**
   * Loaded on first use of the object; a missing bundle fails that use. A missing key gives e.g.
   * "!foo.bar!".
   */
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeUnattendedHostBundle")

  /** The message under [key], or the key marked as missing. */
  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else "!$key!"
}
