package cloud.dalvero.mobileapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.BuildConfig
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.R
import cloud.dalvero.mobileapp.data.Aktualizace
import cloud.dalvero.mobileapp.data.api.VerzeResponse
import kotlinx.coroutines.launch

// Kontrola nové verze: při startu se zeptá serveru, a když je k dispozici
// novější, než je nainstalovaná, zobrazí se dialog se seznamem změn. „Aktualizovat"
// stáhne APK a předá ho instalátoru; „Později" si zapamatuje odloženou verzi, takže se
// znovu neotravuje (nabídne ji až další vydání). Když uživatel tuto verzi už viděl
// (videna == aktuální), dialog se vůbec neukáže.
@Composable
fun NovaVerze(app: MobileApp) {
    val kontext = LocalContext.current
    val obor = rememberCoroutineScope()

    // Starts as null until the stored value arrives. Null never equals a found version, so nothing
    // is hidden before the preference is loaded.
    val videna by app.prefs.videnaVerze.collectAsState(initial = null)
    var info by remember { mutableStateOf<VerzeResponse?>(null) }
    val aktualizace = remember { Aktualizace(kontext) }
    var stahuje by remember { mutableStateOf(false) }
    var procenta by remember { mutableIntStateOf(0) }
    var chyba by remember { mutableStateOf<String?>(null) }

    // Jednorázová kontrola po spuštění; při chybě se dialog prostě neukáže.
    LaunchedEffect(Unit) {
        // A failed call is ignored. A result is kept only if it reports a newer version and names
        // a non-blank one.
        app.api.verze(BuildConfig.VERSION_NAME).onSuccess { v ->
            if (v.jeNovejsi && v.aktualni.isNotBlank()) info = v
        }
    }

    // Everything remembered above is declared before this early return, so the state survives
    // recompositions where no dialog is drawn.
    val nalezeno = info ?: return
    // This is an exact string comparison, so any difference in the version text shows the dialog
    // again.
    if (videna == nalezeno.aktualni) return // tuhle verzi už jsme viděli (klik na „Později")

    // Tapping outside or pressing back goes through zavritVerzi, which remembers the version just
    // as "Později" does.
    AlertDialog(
        onDismissRequest = {
            obor.launch { zavritVerzi(app, nalezeno) }
            info = null
        },
        title = { Text(stringResource(R.string.verze_nadpis, nalezeno.aktualni)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    stringResource(R.string.verze_mas, BuildConfig.VERSION_NAME),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                chyba?.let {
                    Text(
                        stringResource(R.string.verze_chyba, it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Each entry's version and date are shown only when there are several entries. A
                // single entry shows its bullet points alone.
                nalezeno.zmeny.forEach { zmena ->
                    if (nalezeno.zmeny.size > 1) {
                        Text(
                            "${zmena.verze} · ${zmena.datum}",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    zmena.body.forEach { bod ->
                        Text("•  $bod", style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(6.dp))
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!aktualizace.smiInstalovat()) {
                        // Android povolí instalaci z cizího zdroje až po souhlasu uživatele.
                        // Otevřeme mu nastavení; pak na tlačítko klikne znovu.
                        kontext.startActivity(aktualizace.povoleniIntent())
                        // The download is not started and stahuje stays false, so both buttons
                        // remain usable when the user returns from settings.
                        return@TextButton
                    }
                    stahuje = true
                    chyba = null
                    obor.launch {
                        try {
                            // The callback runs for each progress report and drives the indicator
                            // below.
                            val apk = aktualizace.stahni(nalezeno.odkaz) { p -> procenta = p }.getOrThrow()
                            aktualizace.nabidniInstalaci(apk)
                            zavritVerzi(app, nalezeno) // ať dialog nevisí, až se vrátí appka
                            // This is cleared only after a successful download. On failure the
                            // dialog stays open and shows the error.
                            info = null
                        } catch (e: Exception) {
                            // If the exception has no message, chyba stays null and no error line
                            // is shown.
                            chyba = e.message
                        } finally {
                            // Runs on both success and failure, so the buttons are re-enabled
                            // either way.
                            stahuje = false
                        }
                    }
                },
                enabled = !stahuje,
            ) {
                if (stahuje) {
                    // Converts a 0–100 percentage to the 0–1 range, so 45 becomes 0.45.
                    LinearProgressIndicator(
                        progress = { procenta / 100f },
                        modifier = Modifier.width(80.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The button shows the bar and the number instead of its label while stahuje
                    // is true.
                    Text("$procenta %")
                } else {
                    Text(stringResource(R.string.verze_aktualizovat))
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    obor.launch { odlozitVerzi(app, nalezeno) }
                    info = null
                },
                enabled = !stahuje,
            ) { Text(stringResource(R.string.verze_pozdeji)) }
        },
    )
}

/** „Později": verze se zapamatuje jako viděná, dialog se pro ni už neukáže. */
private suspend fun odlozitVerzi(app: MobileApp, v: VerzeResponse) = app.prefs.setVidenaVerze(v.aktualni)

/** Zavření dialogu nebo dokončené stažení: verze se zapamatuje stejně jako u „Později". */
private suspend fun zavritVerzi(app: MobileApp, v: VerzeResponse) = odlozitVerzi(app, v)
