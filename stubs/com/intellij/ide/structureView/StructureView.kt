// Stand-in for the IntelliJ platform: the model behind a file's structure view, and its tree.
package com.intellij.ide.structureView

interface StructureViewTreeElement {
    val value: Any?
    val presentableText: String?
    val children: List<StructureViewTreeElement>
    fun navigate(requestFocus: Boolean)
}

interface StructureViewModel {
    val root: StructureViewTreeElement
}
