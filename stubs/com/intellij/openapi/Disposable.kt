// Stand-in for the IntelliJ platform.
package com.intellij.openapi

interface Disposable {
    /**
     * Empty by default here; the platform's dispose is abstract.
     */
    fun dispose() {}
}
