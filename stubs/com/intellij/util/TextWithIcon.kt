// Stand-in for the IntelliJ platform.
package com.intellij.util

import javax.swing.Icon

data class TextWithIcon(val text: String, val icon: Icon?)
