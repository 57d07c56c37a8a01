package cloud.dalvero.mobileapp.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * Přepínač jazyka aplikace přes per-app locales API (AppCompat).
 */
object Lang {
    /** Nastav jazyk; null/prázdné = systémový. */
    fun apply(code: String?) {
        // An empty locale list resets to the system language; forLanguageTags on a blank string
        // would not mean that.
        val locales = if (code.isNullOrBlank()) LocaleListCompat.getEmptyLocaleList()
                      else LocaleListCompat.forLanguageTags(code)
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /** Aktuální jazyk nebo null = systém. */
    fun current(): String? =
        AppCompatDelegate.getApplicationLocales().takeIf { !it.isEmpty }?.get(0)?.language
}
