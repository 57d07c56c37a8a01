/*
 * Renders FotkyScreen for its route, handing it only the app instance; the screen gets no
 * navigation controller and no arguments from the back stack entry.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.ui.screens.FotkyScreen

internal class FotkyDestination(
    private val app: MobileApp,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        FotkyScreen(app)
    }
}
