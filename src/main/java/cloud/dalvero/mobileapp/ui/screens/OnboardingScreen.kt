package cloud.dalvero.mobileapp.ui.screens

import androidx.compose.runtime.Composable
import cloud.dalvero.mobileapp.MobileApp

/** Do přihlášení a výběru uživatele ABRA: nastavení s přihlášením, hledáním uživatele a serverem. */
@Composable
fun OnboardingScreen(app: MobileApp) = SettingsScreen(app)
