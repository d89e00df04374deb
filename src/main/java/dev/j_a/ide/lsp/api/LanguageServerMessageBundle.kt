package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

object LanguageServerMessageBundle {
    /**
     * Loaded when the object is first used; a missing bundle throws there.
     */
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerBundle")

    /** The text of [key] in the library's message bundle; a key it lacks comes back as the key itself. */
    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String =
        if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
