// Stand-in for the IntelliJ platform: shows where a goto item lives.
package com.intellij.ide.util

import com.intellij.util.TextWithIcon

abstract class ModuleRendererFactory {
    abstract fun handles(element: Any): Boolean
    open fun rendersLocationString(): Boolean = false
    abstract fun getModuleTextWithIcon(element: Any): TextWithIcon?
}
