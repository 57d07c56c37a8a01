/*
 * ThemeMode is stored by its name and read back through from. MobileAppTheme turns the mode into a
 * dark or light Material colour scheme, and AUTO follows the system setting.
 */
package cloud.dalvero.mobileapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Vzhled appky; AUTO sleduje systém. */
enum class ThemeMode {
    AUTO, LIGHT, DARK;

    /**
     * from matches names exactly, case included. "DARK" gives DARK, while "dark" or null falls
     * back to AUTO.
     */
    companion object {
        /** Uložený název režimu; neznámý nebo chybějící = AUTO. */
        fun from(name: String?): ThemeMode = entries.firstOrNull { it.name == name } ?: AUTO
    }
}

@Composable
fun MobileAppTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // Under AUTO, isSystemInDarkTheme is read during composition, so a change in the system
    // setting recomposes with the other scheme.
    val tmavy = when (mode) {
        ThemeMode.AUTO -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (tmavy) darkColorScheme() else lightColorScheme(), content = content)
}
