/*
 * Shows a searchable list of vehicle photos loaded from app.api, opens a photo's URL in another
 * app when tapped, and lets the user attach a photo to a document chosen in a second searchable
 * dialog. Typing in either search field restarts a LaunchedEffect that waits 350 ms before
 * fetching, so quick typing cancels the earlier pending fetch. Choosing a document closes the
 * picker and launches pripojitFotku in the screen's coroutine scope. Its result appears in an
 * alert, and on success a new reload value fetches the photos again. The state prirazovana holds
 * the photo being attached and also decides whether the picker is shown.
 */
package cloud.dalvero.mobileapp.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.data.api.Doklad
import cloud.dalvero.mobileapp.data.api.Fotka
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Fotky vozů — vyhledávání a přiřazení k dokladu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FotkyScreen(app: MobileApp) {
    // Passed into each FotkaItem so tapping a row can start an ACTION_VIEW activity.
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<Fotka>>(emptyList()) }
    // Starts true so the spinner shows before the first fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The token is only a key of the fetch effect and is not passed to the call. Each new value,
    // starting from the initial null, fetches the list again.
    val token by app.prefs.token.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    var prirazovana by remember { mutableStateOf<Fotka?>(null) }   // fotka, která se přiřazuje
    // Used only as an effect key: any new value restarts the photo fetch.
    var reload by remember { mutableStateOf(0) }
    // Message for the result alert; null hides the alert.
    var hlaska by remember { mutableStateOf<String?>(null) }

    // debounce: stažení fotek až 350 ms po posledním stisku klávesy
    LaunchedEffect(query, token, reload) {
        // An empty query skips the wait, so the first load and clearing the field fetch at once.
        // If query, token or reload changes during the delay, Compose cancels this coroutine and
        // starts a new one.
        if (query.isNotEmpty()) delay(350)
        loading = true; error = null
        // A blank query is sent as null. On failure the previous items are kept.
        app.api.fotky(query.ifBlank { null })
            .onSuccess { items = it }
            .onFailure { error = it.message ?: it::class.simpleName ?: "neznámá chyba" }
        loading = false
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Fotky vozů") }) }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp), horizontalAlignment = Alignment.Start) {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Hledat (RZ / VIN / zakázka)") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            when {
                // The order of branches matters. The spinner shows only while the list is empty,
                // so a reload keeps old rows visible. An error hides even a non-empty list. The
                // empty text appears only after a fetch that ended without an error.
                loading && items.isEmpty() -> CenterBox { CircularProgressIndicator() }
                error != null -> CenterBox { Text("Chyba: $error", color = MaterialTheme.colorScheme.error) }
                items.isEmpty() -> CenterBox { Text("Žádné fotky.") }
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by id keeps each row tied to its photo when the list changes.
                    items(items, key = { it.id }) { f ->
                        FotkaItem(f, context) { prirazovana = it }
                    }
                }
            }
        }
    }

    // přiřazení přes výběr dokladu, viz VyberDokladu níže
    hlaska?.let { msg -> AlertDialog(onDismissRequest = { hlaska = null },
        confirmButton = { TextButton(onClick = { hlaska = null }) { Text("OK") } }, text = { Text(msg) }) }
    // Dismissing the picker clears prirazovana. Choosing a document clears it before the request
    // starts, so the dialog closes while the request runs.
    prirazovana?.let { fotka -> VyberDokladu(app, { prirazovana = null }) { d ->
        prirazovana = null
        // The coroutine captures fotka from the let, so clearing prirazovana does not lose the
        // photo.
        scope.launch { pripojitFotku(app, fotka, d, { reload = it }, { hlaska = it }) }
    } }
}

@Composable
private fun VyberDokladu(app: MobileApp, onZavrit: () -> Unit, onVybrano: (Doklad) -> Unit) {
    var hledani by remember { mutableStateOf("") }
    var nalezene by remember { mutableStateOf<List<Doklad>>(emptyList()) }
    val series by app.prefs.series.collectAsState(initial = emptySet())
    // This uses the same debounce as the photo search. The series set is a key too, so the list
    // is fetched again once the stored series arrive.
    LaunchedEffect(hledani, series) {
        if (hledani.isNotEmpty()) delay(350)   // debounce
        // Failures are ignored, and the last results stay listed.
        app.api.doklady(hledani.ifBlank { null }, series).onSuccess { nalezene = it }
    }
    // There is no confirm button because tapping a row is the confirm action.
    AlertDialog(
        onDismissRequest = onZavrit,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onZavrit) { Text("Zavřít") } },
        title = { Text("Přiřadit k dokladu") },
        text = {
            Column {
                OutlinedTextField(value = hledani, onValueChange = { hledani = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Hledat (číslo / RZ / VIN / zakázka)") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // The 320 dp cap keeps a long result list from stretching the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(nalezene, key = { it.id }) { d ->
                        Row(Modifier.fillMaxWidth().clickable { onVybrano(d) }.padding(vertical = 6.dp)) {
                            Column {
                                Text(dokladCislo(d), style = MaterialTheme.typography.titleSmall)
                                // For example, typ "A", znacka "B" and model null give "A · B "
                                // with a trailing space. Without znacka only typ is shown.
                                Text(buildString { append(d.typ); if (d.znacka != null) append(" · ${d.znacka} ${d.model ?: ""}") }, style = erpStyle().dim)
                                if (d.stav != null) {
                                    // The colour pair is chosen from the status text by stavBarvy.
                                    val (stavBg, stavFg) = stavBarvy(d.stav)
                                    Surface(color = stavBg, shape = RoundedCornerShape(4.dp), modifier = Modifier.padding(top = 3.dp)) { Text(d.stav, modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp), style = erpStyle().small, color = stavFg) }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/** Jedna fotka: klepnutí ji otevře, „Přiřadit" vybere doklad. */
@Composable
private fun FotkaItem(fotka: Fotka, context: Context, onPrirazeni: (Fotka) -> Unit) {
    Surface(
        tonalElevation = 2.dp,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth()
            .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fotka.url))) },
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // RZ is shown as the title, or the VIN when RZ is blank.
                Text(fotka.rz.ifBlank { fotka.vin }, style = MaterialTheme.typography.titleSmall)
                // Blank parts are dropped so separators are not doubled. For example, vin "V",
                // zakazka "" and datum "D" give "V · D".
                Text(listOf(fotka.vin, fotka.zakazka, fotka.datum).filter { it.isNotBlank() }.joinToString(" · "), style = erpStyle().dim)
                // This line shows only when dokladCislo is not null.
                fotka.dokladCislo?.let { Text("Doklad $it", style = erpStyle().small) }
            }
            TextButton(onClick = { onPrirazeni(fotka) }) { Text("Přiřadit") }
        }
    }
}

/** Přiřadí fotku k dokladu na serveru; po úspěchu hláška a nový klíč, aby se seznam načetl znovu. */
private suspend fun pripojitFotku(
    app: MobileApp,
    fotka: Fotka,
    doklad: Doklad,
    setReload: (Int) -> Unit,
    setHlaska: (String) -> Unit,
) {
    app.api.pripojFotku(fotka.id, doklad.id)
        .onSuccess {
            setHlaska("Fotka přiřazena k dokladu ${dokladCislo(doklad)}.")
            // The truncated nanoTime is used only as a value that differs from the previous one,
            // so that changing it restarts the photo fetch effect.
            setReload(System.nanoTime().toInt())
        }
        .onFailure { setHlaska("Přiřazení se nepovedlo: ${it.message}") }
}

/**
 * The number falls back to the id when cislo is blank.
 */
private fun dokladCislo(d: Doklad): String = d.cislo.ifBlank { d.id }

/**
 * Holds the two derived text styles used by the rows.
 */
private class ErpStyle(val dim: TextStyle, val small: TextStyle)

/**
 * Builds a new ErpStyle from the current theme on each call, once per use in a row.
 */
@Composable
private fun erpStyle() = ErpStyle(
    dim = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
    small = MaterialTheme.typography.labelSmall,
)

/** Barvy štítku stavu dokladu: pozadí a text. */
private fun stavBarvy(stav: String): Pair<Color, Color> = with(stav.lowercase()) {
    /**
     * The status is matched by lowercase substrings, checked in order. "Stornováno" gives red,
     * "Uzavřeno" gives grey, and anything else gives green, including text no rule matches. A
     * status containing both "storn" and "hotov" is red because that check comes first.
     */
    when {
        contains("storn") -> Color(0xFFFDE0E0) to Color(0xFF9B1C1C)
        contains("uzav") || contains("hotov") -> Color(0xFFE5E7EB) to Color(0xFF374151)
        else -> Color(0xFFDCFCE7) to Color(0xFF166534)
    }
}
