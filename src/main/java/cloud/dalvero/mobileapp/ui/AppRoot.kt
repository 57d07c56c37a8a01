/*
 * Shows the app's root screen. It watches stored preferences and the count of pending photos, and
 * shows onboarding until both signedInAs and abraUserId are non-blank. After that it shows a
 * Scaffold whose NavHost holds all destinations, starting at DOKLADY. The bottom bar appears only
 * on the four main tabs, and its clicks go through navigateTab so each tab keeps its own back
 * stack state.
 */
package cloud.dalvero.mobileapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.R
import cloud.dalvero.mobileapp.ui.screens.OnboardingScreen

@Composable
fun AppRoot(app: MobileApp) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val destination = backStackEntry?.destination
    // The count reads 0 until the flow first emits, so the queue badge stays hidden until then.
    val pendingCount by app.db.photoQueue().observePendingCount().collectAsState(initial = 0)

    val prihlasenJako by app.prefs.signedInAs.collectAsState(initial = null)
    val abraUserId by app.prefs.abraUserId.collectAsState(initial = null)
    // Both preferences start as null, so onboarding shows on the first frame until the stored
    // values arrive. An empty or whitespace value also counts as not done.
    val onboardingHotovo = !prihlasenJako.isNullOrBlank() && !abraUserId.isNullOrBlank()

    // Kontrola novější verze.
    NovaVerze(app)

    // NovaVerze is called before this branch, so the version check runs in both states.
    if (!onboardingHotovo) {
        Scaffold { padding ->
            Box(Modifier.padding(padding)) {
                OnboardingScreen(app)
            }
        }
        // The early return means the NavHost and its destinations are never composed during
        // onboarding.
        return
    }

    // Spodní lišta jen na hlavních záložkách.
    val showBar =
        destination?.hierarchy?.any {
            // The check walks the destination and its parent graphs. So SCAN and the CAPTURE
            // routes hide the bar, while any destination nested under a tab route would keep it.
            it.route == Routes.DOKLADY ||
                it.route == Routes.FOTKY ||
                it.route == Routes.FRONTA ||
                it.route == Routes.NASTAVENI
        } == true

    Scaffold(
        bottomBar = {
            if (showBar) {
                NavigationBar {
                    AppRootNavBarItems(destination, navController, pendingCount)
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            NavHost(
                navController = navController,
                startDestination = Routes.DOKLADY,
            ) {
                composable(Routes.DOKLADY) {
                    // Each destination factory's result is invoked with the composable's scope as
                    // receiver and the current back stack entry.
                    DokladyDestination(app, navController)(this, it)
                }
                composable(Routes.SCAN) {
                    ScanDestination(app, navController)(this, it)
                }
                composable(Routes.CAPTURE) {
                    CaptureDestination(app, navController)(this, it)
                }
                composable(Routes.CAPTURE_MANY) {
                    CaptureMultiDestination(app, navController)(this, it)
                }
                composable(Routes.CAPTURE_FREE) {
                    CaptureEmptyDestination(app, navController)(this, it)
                }
                composable(Routes.FOTKY) {
                    FotkyDestination(app)(this, it)
                }
                composable(Routes.FRONTA) {
                    QueueDestination(app)(this, it)
                }
                composable(Routes.NASTAVENI) {
                    SettingsDestination(app)(this, it)
                }
            }
        }
    }
}

/**
 * Tapping a tab pops back to the start destination and saves the state of what was popped. For
 * example, going from FOTKY to FRONTA leaves DOKLADY then FRONTA, and FOTKY's state is kept for
 * later.
 */
private fun NavHostController.navigateTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) {
            saveState = true
        }
        // This prevents a second copy of a tab when it is tapped while already on top.
        launchSingleTop = true
        // This brings back the state saved for that route when it was last popped.
        restoreState = true
    }
}

/** Čtyři hlavní záložky; u fronty odznak s počtem čekajících fotek. */
@Composable
private fun RowScope.AppRootNavBarItems(
    destination: NavDestination?,
    navController: NavHostController,
    pendingCount: Int,
) {
    // The routes listed here must match the showBar check, or a tab could exist whose bar
    // disappears.
    listOf(
        Triple(Routes.DOKLADY, R.string.tab_doklady, Icons.Default.Description),
        Triple(Routes.FOTKY, R.string.tab_fotky, Icons.Default.PhotoLibrary),
        Triple(Routes.FRONTA, R.string.tab_fronta, Icons.Default.CloudUpload),
        Triple(Routes.NASTAVENI, R.string.tab_nastaveni, Icons.Default.Settings),
    ).forEach { (route, label, icon) ->
        NavigationBarItem(
            selected = destination?.hierarchy?.any { it.route == route } == true,
            onClick = { navController.navigateTab(route) },
            icon = {
                if (route == Routes.FRONTA && pendingCount > 0) {
                    // The badge appears only when items are pending. For example, 3 pending shows
                    // "3" on the queue icon. Icons carry no content description because the label
                    // text follows them.
                    BadgedBox(badge = { Badge { Text("$pendingCount") } }) { Icon(icon, null) }
                } else {
                    Icon(icon, null)
                }
            },
            label = { Text(stringResource(label)) },
        )
    }
}
