/*
 * Builds the settings screen as one scrolling Compose column whose sections read their values from
 * flows in app.prefs and write changes back through suspend setters launched on the screen's
 * coroutine scope. The UI then updates when each flow re-emits. Server data (avatar, user search
 * results, series list) is fetched through app.api inside LaunchedEffect blocks keyed on the
 * values that should trigger a reload, chiefly the token. The search, server URL and token inputs
 * are debounced by restarting their effects on every keystroke. The private helpers at the bottom
 * are thin suspend wrappers over prefs and api calls, and DialogHlaseni owns the problem-report
 * form while SettingsScreen only tracks whether it is open and the result text.
 */
package cloud.dalvero.mobileapp.ui.screens

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.BuildConfig
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.R
import cloud.dalvero.mobileapp.data.api.AbraUser
import cloud.dalvero.mobileapp.data.api.Rada
import cloud.dalvero.mobileapp.ui.Lang
import cloud.dalvero.mobileapp.ui.theme.ThemeMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(app: MobileApp) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // collectAsState needs a value for the frames before each flow first emits, so these defaults
    // are what the screen shows until then; token and signedInAs start as null, which renders the
    // sign-in button at first.
    val theme by app.prefs.theme.collectAsState(initial = ThemeMode.AUTO)
    val baseUrl by app.prefs.baseUrl.collectAsState(initial = "https://server.example/api/v1/")
    val token by app.prefs.token.collectAsState(initial = null)
    // Podle tohoto se volí podoba sekce přihlášení.
    val signedInAs by app.prefs.signedInAs.collectAsState(initial = null)
    // Profilová fotka přihlášeného uživatele.
    var avatar by remember { mutableStateOf<ImageBitmap?>(null) }
    // Fotka se načítá znovu při změně přihlášení i tokenu.
    LaunchedEffect(signedInAs, token) {
        // With no signed-in name the photo is dropped and no request is made.
        if (signedInAs.isNullOrBlank()) { avatar = null; return@LaunchedEffect }
        // A failed call or an empty body leaves avatar unchanged, while bytes that BitmapFactory
        // cannot decode make decodeByteArray return null, which clears it.
        app.api.avatar().onSuccess { bytes ->
            if (bytes.isNotEmpty())
                avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }
    // Local, unsaved UI state: token masking, whether the report dialog is open, and the report
    // result text, whose non-null value shows the result dialog.
    var tokenVisible by remember { mutableStateOf(false) }
    var hlaseniOtevreno by remember { mutableStateOf(false) }
    var hlaseniVysledek by remember { mutableStateOf<String?>(null) }
    val abraUserId by app.prefs.abraUserId.collectAsState(initial = null)
    val abraUserName by app.prefs.abraUserName.collectAsState(initial = null)

    // The query survives configuration changes through rememberSaveable; the result list does not
    // and is refetched by the effect below.
    var hledaniUzivatele by rememberSaveable { mutableStateOf("") }
    var uzivatele by remember { mutableStateOf<List<AbraUser>>(emptyList()) }
    // Debounce: each keystroke changes the key, which cancels the running effect during its delay
    // and starts a new one, so a request goes out only after 350 ms without typing; three letters
    // typed within that window send one query for the full text. A blank query clears the list
    // without a request, and a token change re-runs the current search.
    LaunchedEffect(hledaniUzivatele, token) {
        if (hledaniUzivatele.isBlank()) { uzivatele = emptyList(); return@LaunchedEffect }
        delay(350)
        app.api.uzivatele(hledaniUzivatele).onSuccess { uzivatele = it }
    }

    // Sledované řady.
    val vybraneRady by app.prefs.series.collectAsState(initial = emptySet())
    var rady by remember { mutableStateOf<List<Rada>>(emptyList()) }
    var radyChyba by remember { mutableStateOf<String?>(null) }
    // Runs on first composition and again whenever the token changes. An error stores its message,
    // or the exception's class name when the message is null, and a later success clears it.
    LaunchedEffect(token) {
        app.api.rady()
            .onSuccess { rady = it; radyChyba = null }
            .onFailure { radyChyba = it.message ?: it::class.simpleName }
    }

    // Rozpracované hodnoty URL a tokenu; ukládají se se zpožděním 400 ms.
    var urlDraft by rememberSaveable { mutableStateOf<String?>(null) }
    var tokenDraft by rememberSaveable { mutableStateOf<String?>(null) }
    // A draft, once typed, wins over the stored value; while the draft is null the field shows
    // prefs, and a null stored token shows as an empty field.
    val urlValueToShow = urlDraft ?: baseUrl
    val tokenValueToShow = tokenDraft ?: token ?: ""
    // Same restart-on-change debounce as the search, so the token is written 400 ms after the last
    // edit. A blank draft is saved as null, removing the stored token, and the null check keeps
    // the first composition from writing anything.
    LaunchedEffect(tokenDraft) {
        val t = tokenDraft ?: return@LaunchedEffect
        delay(400); app.prefs.setToken(t.ifBlank { null })
    }
    // Same debounce for the server URL, which is stored exactly as typed.
    LaunchedEffect(urlDraft) {
        val u = urlDraft ?: return@LaunchedEffect
        delay(400); app.prefs.setBaseUrl(u)
    }

    // Jazyk se vybírá vlajkou a mění okamžitě — bez tlačítka Uložit.
    var lang by remember { mutableStateOf(Lang.current()) }

    // Scaffold's padding keeps content clear of the top bar; the 16 dp padding comes after
    // verticalScroll, so it belongs to the scrolled content and scrolls with it.
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.nastaveni)) }) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(stringResource(R.string.nastaveni_prihlaseni), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            if (!signedInAs.isNullOrBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The photo and its spacer are composed only once avatar is loaded, so the
                    // name column shifts right when it arrives.
                    avatar?.let {
                        Image(
                            bitmap = it,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    Column(Modifier.weight(1f)) {
                        Text(signedInAs ?: "", fontWeight = FontWeight.SemiBold)
                        Text(
                            stringResource(R.string.nastaveni_prihlasen),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // logout clears both token and name; the null name switches this section to
                    // the sign-in button and the avatar effect drops the photo.
                    TextButton(onClick = { scope.launch { logout(app) } }) { Text(stringResource(R.string.nastaveni_odhlasit)) }
                }
            } else {
                // Přihlášení probíhá v systémovém prohlížeči na /sign/in.
                Button(onClick = {
                    val base = urlValueToShow.trimEnd('/').removeSuffix("/api/v1")
                    val zarizeni = Build.MODEL ?: "telefon"
                    val uri = Uri.parse(
                        "$base/sign/in?zarizeni=${Uri.encode(zarizeni)}",
                    )
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }) { Text(stringResource(R.string.login_prihlasit)) }
            }
            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.nastaveni_vzhled), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Each chip writes the picked mode to prefs; selection follows the theme flow, so a
            // chip highlights after the stored value re-emits.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ThemeChip(theme, ThemeMode.AUTO, R.string.nastaveni_vzhled_auto) { scope.launch { setTheme(app, it) } }
                ThemeChip(theme, ThemeMode.LIGHT, R.string.nastaveni_vzhled_svetly) { scope.launch { setTheme(app, it) } }
                ThemeChip(theme, ThemeMode.DARK, R.string.nastaveni_vzhled_tmavy) { scope.launch { setTheme(app, it) } }
            }

            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.nastaveni_jazyk), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // lang is set first so the border moves at once, and Lang.apply runs before the
                // coroutine starts because syncLanguage takes the language from Lang.current()
                // instead of an argument.
                FlagButton(R.drawable.flag_cs, lang == "cs") {
                    lang = "cs"; Lang.apply("cs")
                    scope.launch { syncLanguage(app) }
                }
                FlagButton(R.drawable.flag_en, lang == "en") {
                    lang = "en"; Lang.apply("en")
                    scope.launch { syncLanguage(app) }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.nastaveni_abra_uzivatel), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.nastaveni_abra_uzivatel_popis),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // With no stored user id the section shows the search field and results; once an id is
            // stored it shows the chosen user with a change button instead.
            if (abraUserId.isNullOrBlank()) {
                OutlinedTextField(
                    value = hledaniUzivatele,
                    onValueChange = { hledaniUzivatele = it },
                    placeholder = { Text(stringResource(R.string.nastaveni_abra_uzivatel_hledat)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // At most six results are listed. Picking one stores its id and name and clears
                // the query, which also empties the list through the search effect.
                uzivatele.take(6).forEach { u ->
                    Text(
                        u.jmeno,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                scope.launch { selectAbraUser(app, u) }
                                hledaniUzivatele = ""
                            }
                            .padding(vertical = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the stored name, falling back to the id when the name is null or
                    // blank.
                    Text(
                        (abraUserName ?: "").ifBlank { abraUserId ?: "" },
                        Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Clearing stores null for both id and name, which brings back the empty
                    // search field.
                    TextButton(onClick = {
                        scope.launch { clearAbraUser(app) }
                        hledaniUzivatele = ""
                    }) { Text(stringResource(R.string.nastaveni_abra_uzivatel_zmenit)) }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.nastaveni_rady), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.nastaveni_rady_popis),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            // An error takes precedence over the list; an empty list, whether still loading or
            // returned empty, shows the loading text.
            when {
                radyChyba != null -> Text(
                    radyChyba ?: "",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                rady.isEmpty() -> Text(
                    stringResource(R.string.nastaveni_rady_nacitam),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                else -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip toggles its code in the stored set: with {A} selected,
                    // tapping A saves {} and tapping B saves {A, B}. Chip state follows the series
                    // flow, not a local copy.
                    rady.forEach { r ->
                        FilterChip(
                            selected = r.kod in vybraneRady,
                            onClick = {
                                val nove = if (r.kod in vybraneRady) vybraneRady - r.kod else vybraneRady + r.kod
                                scope.launch { app.prefs.setSeries(nove) }
                            },
                            label = { Text(r.kod) },
                        )
                    }
                }
            }
            // The upload button and the name lines appear only while at least one series is
            // selected; names are listed only for selected codes present in the fetched list.
            if (vybraneRady.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                TextButton(onClick = { scope.launch { saveSeries(app) } }) { Text("Uložit sledované řady na server") }
                rady.filter { it.kod in vybraneRady }.forEach { r ->
                    Text(
                        "${r.kod} — ${r.nazev}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.nastaveni_server), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Edits go to urlDraft and are persisted by the debounced effect; the sign-in button
            // above reads this displayed value, so it uses unsaved edits too.
            OutlinedTextField(
                value = urlValueToShow,
                onValueChange = { urlDraft = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.nastaveni_token), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Input is trimmed on every change, so spaces pasted around a token never reach the
            // draft or prefs; masking only changes how the text is drawn.
            OutlinedTextField(
                value = tokenValueToShow,
                onValueChange = { tokenDraft = it.trim() },
                placeholder = { Text(stringResource(R.string.nastaveni_token)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                trailingIcon = {
                    // Přepíná viditelnost tokenu.
                    IconButton(onClick = { tokenVisible = !tokenVisible }) {
                        Icon(
                            painter = painterResource(
                                if (tokenVisible) R.drawable.ic_oko_zavrit else R.drawable.ic_oko,
                            ),
                            contentDescription = stringResource(
                                if (tokenVisible) R.string.nastaveni_token_skryt else R.string.nastaveni_token_ukazat,
                            ),
                        )
                    }
                },
                visualTransformation = if (tokenVisible)
                    VisualTransformation.None
                else
                    PasswordVisualTransformation(),
            )

            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.nastaveni_problem), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.nastaveni_problem_popis),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = { hlaseniOtevreno = true }) {
                Text(stringResource(R.string.nastaveni_problem_hlasit))
            }
            // The dialog gets the stored user name for its context line. Both callbacks close it,
            // and the finish callback also hands over the text that opens the result dialog below.
            if (hlaseniOtevreno) {
                DialogHlaseni(
                    app,
                    (abraUserName ?: ""),
                    { hlaseniOtevreno = false },
                    { vysledek -> hlaseniOtevreno = false; hlaseniVysledek = vysledek },
                )
            }
            // Shown while a result text exists; closing it either way sets the text back to null.
            hlaseniVysledek?.let { vysledek ->
                AlertDialog(
                    onDismissRequest = { hlaseniVysledek = null },
                    confirmButton = {
                        TextButton(onClick = { hlaseniVysledek = null }) {
                            Text(stringResource(R.string.hlaseni_zavrit))
                        }
                    },
                    text = {
                        Text(stringResource(R.string.hlaseni_odeslano, vysledek), textAlign = TextAlign.Center)
                    },
                )
            }

            Spacer(Modifier.height(24.dp))
            Text(
                stringResource(R.string.nastaveni_verze, BuildConfig.VERSION_NAME),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Filter chip for one theme option, selected when it matches the current mode; the tap hands its
 * own value back, so one callback shape serves all three chips.
 */
@Composable
private fun ThemeChip(
    current: ThemeMode,
    value: ThemeMode,
    labelRes: Int,
    onPick: (ThemeMode) -> Unit,
) {
    FilterChip(
        selected = current == value,
        onClick = { onPick(value) },
        label = { Text(stringResource(labelRes)) },
    )
}

/**
 * Flag image used as a language toggle: the selected flag gets a 2 dp border in the primary
 * colour, others a 1 dp outline. Clipping before the border and click handler keeps the drawing
 * and the ripple inside the rounded 4 dp corners.
 */
@Composable
private fun FlagButton(drawableRes: Int, selected: Boolean, onClick: () -> Unit) {
    val border = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    val width = if (selected) 2.dp else 1.dp
    Image(
        painter = painterResource(drawableRes),
        contentDescription = null,
        modifier = Modifier
            .size(width = 48.dp, height = 32.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(width = width, color = border, shape = RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
    )
}

// Dialog for sending a problem report.
@Composable
private fun DialogHlaseni(
    app: MobileApp,
    jmeno: String,
    onZavrit: () -> Unit,
    onHotovo: (String) -> Unit,
) {
    // popis is the report text; odesila is true while the send is in flight and disables both
    // buttons and outside dismissal, so the same report cannot be submitted twice or the dialog
    // closed mid-send.
    var popis by remember { mutableStateOf("") }
    var odesila by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Device summary shown to the user and sent with the report: manufacturer and model, then the
    // Android release after a comma.
    val zarizeni = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"

    AlertDialog(
        onDismissRequest = { if (!odesila) onZavrit() },
        title = { Text(stringResource(R.string.hlaseni_chyby)) },
        text = {
            Column {
                OutlinedTextField(
                    value = popis,
                    onValueChange = { popis = it },
                    label = { Text(stringResource(R.string.hlaseni_placeholder)) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.hlaseni_kontext, zarizeni),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = popis.isNotBlank() && !odesila,
                onClick = {
                    odesila = true
                    scope.launch {
                        // The context line is "Sekce: " plus the passed name, just "Sekce: " when
                        // it is empty. On success onHotovo closes the dialog through the caller,
                        // so odesila is not reset; on failure the flag is reset first and the
                        // error text is passed the same way.
                        app.api.odesliHlaseni(
                            popis = popis,
                            kontext = "Sekce: $jmeno",
                            verzeApp = BuildConfig.VERSION_NAME,
                            zarizeni = zarizeni,
                        )
                            .onSuccess { onHotovo("Hlášení odesláno – díky.") }
                            .onFailure { chyba ->
                                odesila = false
                                onHotovo("Nepodařilo se odeslat: ${chyba.message}")
                            }
                    }
                },
            ) { Text(stringResource(R.string.hlaseni_send)) }
        },
        dismissButton = {
            TextButton(onClick = onZavrit, enabled = !odesila) { Text(stringResource(R.string.zrusit)) }
        },
    )
}

/**
 * Delegates to prefs; the theme chips recompose when the theme flow emits the saved mode.
 */
private suspend fun setTheme(app: MobileApp, mode: ThemeMode) = app.prefs.setTheme(mode)

/** Odhlášení: token i e-mail pryč. */
private suspend fun logout(app: MobileApp) {
    // Each write emits on its own flow: the token change restarts the series, search and avatar
    // effects, and the null name switches the sign-in section back to the button.
    app.prefs.setToken(null)
    app.prefs.setSignedInAs(null)
}

/**
 * Stores id and display name together; the screen reads them back through abraUserId and
 * abraUserName.
 */
private suspend fun selectAbraUser(app: MobileApp, u: AbraUser) = app.prefs.setAbraUser(u.id, u.jmeno)

/**
 * Nulls in both fields make abraUserId null, so the search field returns.
 */
private suspend fun clearAbraUser(app: MobileApp) = app.prefs.setAbraUser(null, null)

/** Pošle uložené sledované řady na server. */
private suspend fun saveSeries(app: MobileApp) {
    // Reads the stored set once with first() at call time rather than the value captured by the
    // composition, then uploads it.
    app.api.ulozRady(app.prefs.series.first())
}

/** Uloží právě zvolený jazyk a pošle ho na server. */
private suspend fun syncLanguage(app: MobileApp) {
    // Saves the language to prefs before sending it to the server, so the local setting is stored
    // even if the upload throws.
    val jazyk = Lang.current()
    app.prefs.setLang(jazyk)
    app.api.ulozJazyk(jazyk)
}
