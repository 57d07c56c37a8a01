/*
 * Shows CaptureScreen for the dokladIds and popis arguments of the back stack entry, with the same
 * exit as CaptureDestination: on finish the stack pops back to Routes.DOKLADY.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.ui.screens.CaptureScreen

internal class CaptureMultiDestination(
    private val app: MobileApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each argument goes through Routes.dec, the same step CaptureDestination applies to its
        // arguments.
        val dokladIds = Routes.dec(entry.arguments?.getString("dokladIds"))
        val popis = Routes.dec(entry.arguments?.getString("popis"))
        CaptureScreen(app, dokladIds, popis) { nav.popBackStack(Routes.DOKLADY, false) }
    }
}
