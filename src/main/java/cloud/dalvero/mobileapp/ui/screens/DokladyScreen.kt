/*
 * Shows a searchable list of doklady loaded through `app.api` and lets the user open one, pick
 * several for batch photography, or take a photo without one. The query, the ordered selection,
 * the loaded items, the loading and error flags and a reload counter live in remembered state
 * inside `DokladyScreen`. A `LaunchedEffect` keyed on the query, the reload counter, the stored
 * token and the stored series fetches the list again whenever any of those change. The result
 * drives a `when` that chooses between a spinner, an error with retry, an empty message and the
 * card list. The selection is an ordered list, and each card shows its position in it as a number.
 */
package cloud.dalvero.mobileapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.R
import cloud.dalvero.mobileapp.data.api.Doklad
import kotlinx.coroutines.delay

/**
 * Seznam dokladů s vyhledáváním. Doklad lze otevřít (onPick) nebo jich
 * vybrat víc a předat je k dávkovému focení (onMany).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DokladyScreen(
    app: MobileApp,
    onScan: () -> Unit,
    onPick: (Doklad) -> Unit,
    onFreeShot: () -> Unit,
    onMany: (List<Doklad>) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // The selection keeps tap order. Position in this list becomes the number shown on the card,
    // and the same order is passed to `onMany`.
    var vybrane by remember { mutableStateOf<List<Doklad>>(emptyList()) }
    var items by remember { mutableStateOf<List<Doklad>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Its value is never read. Incrementing it only changes a key of the effect, so the fetch runs
    // again with an unchanged query, token and series.
    var reload by remember { mutableStateOf(0) }

    // Collected so that a token change restarts the fetch, and to decide whether the retry button
    // is shown when the list is empty. It stays null until the first emission.
    val token by app.prefs.token.collectAsState(initial = null)
    val series by app.prefs.series.collectAsState(initial = emptySet())

    // Debounce psaní 350 ms (klávesnicí nespustí každý znak request); první
    // načtení (query = "") proběhne hned.
    LaunchedEffect(query, reload, token, series) {
        // A key change cancels the running effect, so this delay debounces typing. If "a" and then
        // "b" are typed within 350 ms, the "a" run is cancelled during its delay and only "ab" is
        // fetched. An empty query, including a cleared field, fetches at once.
        if (query.isNotEmpty()) delay(350)
        // Items are not cleared here, so the list already on screen stays visible during a
        // refresh. The spinner appears only when the list is empty.
        loading = true
        error = null
        // A blank query such as "   " is sent as null. On failure `items` keeps its previous value
        // and only `error` is set.
        app.api.doklady(query.ifBlank { null }, series)
            .onSuccess { items = it }
            .onFailure { error = it.message ?: it::class.simpleName ?: "neznámá chyba" }
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.doklady_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    Image(
                        painter = painterResource(R.drawable.ic_icon),
                        contentDescription = null,
                        modifier = Modifier.padding(start = 12.dp).size(28.dp),
                    )
                },
            )
        },
        floatingActionButton = {
            if (vybrane.isEmpty()) {
                // Plain scan action, shown only while nothing is selected.
                ExtendedFloatingActionButton(
                    onClick = onScan,
                    icon = { Icon(Icons.Default.CameraAlt, contentDescription = null) },
                    text = { Text(stringResource(R.string.favorites_scan)) },
                )
            } else {
                // Vybrané doklady předá k dávkovému focení a výběr vyprázdní.
                ExtendedFloatingActionButton(
                    onClick = { onMany(vybrane); vybrane = emptyList() },
                    icon = { Icon(Icons.Default.CameraAlt, contentDescription = null) },
                    text = { Text(stringResource(R.string.doklady_vybrano, vybrane.size)) },
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                label = { Text(stringResource(R.string.doklady_search)) },
            )
            // Repeats the selection count from the floating button, directly under the search
            // field.
            if (vybrane.isNotEmpty()) {
                Text(
                    stringResource(R.string.doklady_vybrano, vybrane.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Spacer(Modifier.height(4.dp))
            // Focení bez vybraného dokladu.
            TextButton(onClick = onFreeShot) {
                Icon(Icons.Default.CameraAlt, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.doklady_free_shot))
            }
            Spacer(Modifier.height(4.dp))

            // Branch order matters. A refresh over existing items skips the spinner and shows the
            // list. A set error replaces even a non-empty stale list, because `error` is reset
            // only when the next fetch starts.
            when {
                loading && items.isEmpty() -> CenterBox {
                    CircularProgressIndicator()
                }
                error != null -> CenterBox {
                    Text(error ?: "")
                    // Bumping the counter restarts the effect, which clears the error and fetches
                    // again.
                    TextButton(onClick = { reload++ }) {
                        Text(stringResource(R.string.fav_retry))
                    }
                }
                items.isEmpty() -> CenterBox {
                    Text(stringResource(R.string.doklady_empty))
                    Spacer(Modifier.height(10.dp))
                    // Opakované načtení jen tehdy, je-li uložený API token.
                    if (!token.isNullOrBlank()) {
                        OutlinedButton(onClick = { reload++ }) {
                            Text(stringResource(R.string.fav_retry))
                        }
                    }
                }
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying rows by id keeps each row's composition tied to its doklad when a
                    // reload reorders or replaces the list.
                    items(items, key = { it.id }) { doklad ->
                        val index = vybrane.indexOfFirst { it.id == doklad.id }
                        // The selection is matched by id rather than by object, so a doklad that a
                        // reload returns as a new instance still shows as selected.
                        val active = index >= 0
                        ElevatedCard(
                            onClick = { onPick(doklad) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            ListItem(
                                headlineContent = { Text(doklad.cislo) },
                                supportingContent = {
                                    val parts = buildList {
                                        // A null zakazka or a blank popis is skipped. With both
                                        // present they are joined by " · ", and with neither no
                                        // supporting text is shown.
                                        doklad.zakazka?.let { add(stringResource(R.string.doklady_zakazka, it)) }
                                        doklad.popis.takeIf { it.isNotBlank() }?.let { add(it) }
                                    }
                                    if (parts.isNotEmpty()) Text(parts.joinToString(" · "))
                                },
                                leadingContent = {
                                    // Vybrané doklady → focení v dávce; tap přesto otevře doklad.
                                    IconButton(onClick = {
                                        vybrane = if (active) vybrane.toMutableList()
                                            .apply { removeAt(index) } else vybrane + doklad
                                    }) {
                                        // The badge is `index + 1`, so the first pick shows 1.
                                        // Picking A, B and C and then unselecting B removes it
                                        // from the list, and C then shows 2.
                                        if (active) Text(
                                            "${index + 1}", fontWeight = FontWeight.Bold,
                                            color = MaterialTheme.colorScheme.primary,
                                        ) else Icon(Icons.Default.RadioButtonUnchecked, contentDescription = null)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the available space and centres its children both ways, stacked vertically. Used for the
 * spinner, error and empty states.
 */
@Composable
fun CenterBox(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/** Výběr dokladů pro dávkové focení. */
internal fun dokladyScreenSelection(state: MutableState<List<Doklad>>): List<Doklad> = state.value

/**
 * Replaces the whole list held by the given state. Readers of `state.value` recompose, and
 * `dokladyScreenSelection` returns this list afterwards.
 */
internal fun setDokladyScreenSelection(state: MutableState<List<Doklad>>, list: List<Doklad>) {
    state.value = list
}
