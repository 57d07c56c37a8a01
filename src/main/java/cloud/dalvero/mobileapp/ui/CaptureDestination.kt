/*
 * Shows CaptureScreen for a dokladId and cislo read from the navigation arguments; when it
 * finishes, the stack pops back to Routes.DOKLADY.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.ui.screens.CaptureScreen

internal class CaptureDestination(
    private val app: MobileApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument reaches Routes.dec as null.
        val dokladId = Routes.dec(entry.arguments?.getString("dokladId"))
        val cislo = Routes.dec(entry.arguments?.getString("cislo"))
        // Passing false keeps the Routes.DOKLADY entry on the stack, so it becomes the visible
        // screen.
        CaptureScreen(app, dokladId, cislo) { nav.popBackStack(Routes.DOKLADY, false) }
    }
}
