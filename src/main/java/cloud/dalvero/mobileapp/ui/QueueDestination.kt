/*
 * Renders QueueScreen for its route with just the app instance, so the screen gets no navigation
 * controller and reads no back stack arguments.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.ui.screens.QueueScreen

internal class QueueDestination(
    private val app: MobileApp,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        QueueScreen(app)
    }
}
