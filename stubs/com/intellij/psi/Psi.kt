// Stand-in for the IntelliJ platform: a PSI file is a file of a project; its elements are ranges of its text.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
    val containingFile: PsiFile
}

class PsiFile(val project: Project, val virtualFile: VirtualFile) : PsiElement {
    override val containingFile get() = this
}

class PsiDocumentManager {
    /**
     * Empty here; the platform brings PSI up to date with edited documents.
     */
    fun commitAllDocuments() {}

    companion object {
        private val instance = PsiDocumentManager()
        @JvmStatic @Suppress("UNUSED_PARAMETER") fun getInstance(project: Project) = instance
    }
}
