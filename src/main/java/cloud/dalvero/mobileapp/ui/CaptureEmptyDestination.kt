/*
 * Opens CaptureScreen without reading any route arguments, passing two empty strings where the
 * other capture destinations pass route values, and pops back to Routes.DOKLADY when done.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.ui.screens.CaptureScreen

internal class CaptureEmptyDestination(
    private val app: MobileApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        CaptureScreen(app, "", "") { nav.popBackStack(Routes.DOKLADY, false) }
    }
}
