/*
 * Stateless singleton implementing SettingTag; as a data object, it prints its own name.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.platform.settings.SettingTag

data object LocalXMLValueTag: SettingTag
