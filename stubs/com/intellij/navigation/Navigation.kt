// Stand-in for the IntelliJ platform: what goto class / goto symbol lists, and who gives it.
package com.intellij.navigation

import com.intellij.openapi.project.Project

interface NavigationItem {
    val name: String?
    fun navigate(requestFocus: Boolean)
    fun canNavigate(): Boolean
}

interface ChooseByNameContributor {
    fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String>
    fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem>
}

interface GotoClassContributor : ChooseByNameContributor {
    fun getQualifiedName(item: NavigationItem): String?
    fun getQualifiedNameSeparator(): String?
}
