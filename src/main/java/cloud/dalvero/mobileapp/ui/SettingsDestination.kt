/*
 * Renders SettingsScreen for its route with only the app instance, passing no navigation
 * controller and reading no back stack arguments.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.ui.screens.SettingsScreen

internal class SettingsDestination(
    private val app: MobileApp,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        SettingsScreen(app)
    }
}
