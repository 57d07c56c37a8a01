package cloud.dalvero.mobileapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import cloud.dalvero.mobileapp.ui.AppRoot
import cloud.dalvero.mobileapp.ui.Lang
import cloud.dalvero.mobileapp.ui.theme.MobileAppTheme
import cloud.dalvero.mobileapp.ui.theme.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Jediná aktivita: AppRoot ve zvoleném vzhledu; přijímá odkaz z přihlašovací stránky. */
class MainActivity : AppCompatActivity() {

    private val app get() = application as MobileApp

    override fun onCreate(savedInstanceState: Bundle?) {
        // Uložený jazyk jen při prvním startu; po přepnutí se aktivita obnoví už v novém jazyce.
        if (savedInstanceState == null) Lang.apply(runBlocking { app.prefs.lang.first() })
        super.onCreate(savedInstanceState)
        // Obnovená aktivita nese týž odkaz znovu; po odhlášení by přihlásil zpět.
        if (savedInstanceState == null) prevezmiPrihlaseni(intent)
        setContent {
            val theme by app.prefs.theme.collectAsState(initial = ThemeMode.AUTO)
            MobileAppTheme(theme) { AppRoot(app) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        prevezmiPrihlaseni(intent)
    }

    /** cloud.dalvero.mobileapp://prihlaseni?token=…&email=… uloží token a e-mail. */
    private fun prevezmiPrihlaseni(intent: Intent?) {
        val odkaz = intent?.data ?: return
        val token = odkaz.getQueryParameter("token") ?: return
        lifecycleScope.launch {
            app.prefs.setToken(token)
            app.prefs.setSignedInAs(odkaz.getQueryParameter("email"))
        }
    }
}
