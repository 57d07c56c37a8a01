/*
 * Hosts ScanScreen and wires its two callbacks: one simply leaves the scanner, the other replaces
 * it with a capture route built from the id and cislo of the item the screen reports.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.ui.screens.ScanScreen

internal class ScanDestination(
    private val app: MobileApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ScanScreen(
            app,
            { nav.popBackStack() },
            { d ->
                nav.popBackStack()
                nav.navigate(Routes.capture(d.id, d.cislo))
            },
        )
    }
}
