package cloud.dalvero.mobileapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.data.api.AbraUser
import cloud.dalvero.mobileapp.data.api.Rada
import cloud.dalvero.mobileapp.ui.theme.ThemeMode

private enum class LoginStep { BASE_URL, USER_SELECT, DEKA_SELECT, TOKEN }

@Composable
fun SettingsScreen(
    onLoggedIn: () -> Unit,
    snackbar: SnackbarHostState,
) {
    val theme by SettingsRepository.themeMode.collectAsState()
    val baseUrl by SettingsRepository.baseUrl.collectAsState()
    val token by SettingsRepository.token.collectAsState()
    val abraUserId by SettingsRepository.abraUserId.collectAsState()
    val abraUserName by SettingsRepository.abraUserName.collectAsState()
    val role by SettingsRepository.role.collectAsState()
    val radyEnabled by SettingsRepository.radyEnabled.collectAsState()
    val prihlasenJako by SettingsRepository.prihlasenJako.collectAsState()
    val maScopeOdbory by SettingsRepository.maScopeOdbory.collectAsState()
    val maScopeDeka by SettingsRepository.maScopeDeka.collectAsState()
    val context = LocalContext.current
    // Remembered so the cache is built once per composition rather than on every recomposition.
    val avatarCache = remember { AvatarCache(context) }
    var avatar by remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on both token and user id, so the avatar reloads when either changes; a change
    // mid-load cancels the running fetch and restarts it.
    LaunchedEffect(token, abraUserId) {
        val t = token
        val id = abraUserId
        // A fetch needs both values; a null or blank token or id clears the avatar so a previous
        // user's picture is not left on screen.
        if (!t.isNullOrBlank() && !id.isNullOrBlank()) {
            avatar = avatarCache.getForUser(t, id)
        } else {
            avatar = null
        }
    }
    var tokenVisible by remember { mutableStateOf(false) }
    var hlaseniOtevreno by remember { mutableStateOf(false) }
    var hlaseniVysledek by remember { mutableStateOf<String?>(null) }
    var hledaniUzivatele by remember { mutableStateOf("") }
    var uzivatele by remember { mutableStateOf<List<AbraUser>>(emptyList()) }
    val vybraneRady by SettingsRepository.vybraneRady.collectAsState()
    var rady by remember { mutableStateOf<List<Rada>>(emptyList()) }
    var radyChyba by remember { mutableStateOf<String?>(null) }
    // The draft is seeded only on first composition; later changes to the stored URL do not
    // overwrite what the user is typing.
    var urlDraft by remember { mutableStateOf(baseUrl.orEmpty()) }
    // Seeded once like the URL draft, so edits stay local until they are saved explicitly.
    var tokenDraft by remember { mutableStateOf(token.orEmpty()) }
    var lang by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

}

@Composable
private fun ThemeChip(
    current: ThemeMode,
    value: ThemeMode,
    labelRes: Int,
    onPick: (ThemeMode) -> Unit,
) {
    // The chip is selected only when its value equals the current mode; a click passes its own
    // value back.
    FilterChip(
        selected = current == value,
        onClick = { onPick(value) },
        label = { Text(stringResource(labelRes)) },
    )
}

@Composable
private fun FlagButton(drawableRes: Int, selected: Boolean, onClick: () -> Unit) {
    // A selected flag gets the primary colour and a 2 dp border, an unselected one the outline
    // variant at 1 dp.
    val border = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    val width = if (selected) 2.dp else 1.dp
    val painter = painterResource(drawableRes)
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier
            .size(width = 48.dp, height = 32.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(width = width, color = border, shape = RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
    )
}
