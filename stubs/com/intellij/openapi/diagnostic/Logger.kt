// Stand-in for the IntelliJ platform: a logger writing to standard error; debug only with -Dlsp.debug.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
    val isDebugEnabled = System.getProperty("lsp.debug") != null

    fun debug(message: String) { if (isDebugEnabled) System.err.println("DEBUG $name: $message") }
    fun warn(message: String, t: Throwable? = null) = System.err.println("WARN $name: $message ${t ?: ""}")
    fun error(message: String, t: Throwable? = null) = System.err.println("ERROR $name: $message ${t ?: ""}")

    companion object {
        @JvmStatic fun getInstance(name: String) = Logger(name)
        @JvmStatic fun getInstance(type: Class<*>) = Logger(type.name)
    }
}
