/*
 * Maps a stored language id to a choice and decides whether English applies.
 */
package io.github.pridavel.core.model

import java.util.Locale

enum class AppLanguage(val id: String) {
    SYSTEM("system"),
    ZH("zh"),
    EN("en");

    fun resolveIsEnglish(systemLocale: Locale = Locale.getDefault()): Boolean {
        return when (this) {
            ZH -> false
            EN -> true
            // Any locale whose language is not Chinese counts as English.
            SYSTEM -> !systemLocale.language.equals("zh", ignoreCase = true)
        }
    }

    companion object {
        /**
         * Unknown or null ids fall back to SYSTEM.
         */
        fun fromId(id: String?): AppLanguage =
            entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}
