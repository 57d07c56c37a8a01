/*
 * DokladyDestination hooks the document list into navigation. Each callback handed to
 * DokladyScreen turns a user action into a route: scanning, one document, capture with no
 * document, or a batch of chosen documents.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.ui.screens.DokladyScreen

/**
 * Seznam dokladů; sken, doklad, focení bez dokladu i dávka vedou na své trasy.
 */
internal class DokladyDestination(
    private val app: MobileApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // For a batch, the ids go as a list and the numbers are joined with ", " into one label
        // for Routes.captureMany.
        DokladyScreen(
            app,
            { nav.navigate(Routes.SCAN) },
            { d -> nav.navigate(Routes.capture(d.id, d.cislo)) },
            { nav.navigate(Routes.CAPTURE_FREE) },
            { vybrane -> nav.navigate(Routes.captureMany(vybrane.map { it.id }, vybrane.joinToString(", ") { it.cislo })) },
        )
    }
}
