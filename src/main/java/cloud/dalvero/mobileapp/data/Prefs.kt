/*
 * Keeps app settings and session data in one Preferences DataStore. Each value is exposed as a
 * Flow that emits again whenever the store changes. Each value is written through a suspend setter
 * that runs a single edit transaction. Every value is stored as a string, and the series set is
 * flattened to a comma-joined string. Nullable setters remove the key rather than storing a
 * placeholder, so readers get null back.
 */
package cloud.dalvero.mobileapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cloud.dalvero.mobileapp.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Jediné úložiště nastavení celé appky. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "nastaveni")

/**
 * Holds no values itself; every read and write goes through Context.dataStore, so separate
 * instances built on the same context see the same data.
 */
class Prefs(private val context: Context) {

    private val keyTheme = stringPreferencesKey("theme")
    private val keyLang = stringPreferencesKey("lang")
    private val keyBaseUrl = stringPreferencesKey("base_url")
    private val keyToken = stringPreferencesKey("token")
    private val keySeries = stringPreferencesKey("series")
    private val keySignedInAs = stringPreferencesKey("signed_in_as")
    private val keyVidenaVerze = stringPreferencesKey("videna_verze")
    private val keyAbraUserId = stringPreferencesKey("abra_user_id")
    private val keyAbraUserName = stringPreferencesKey("abra_user_name")

    val theme: Flow<ThemeMode> = context.dataStore.data.map {
        ThemeMode.from(it[keyTheme])
    }

    val lang: Flow<String?> = context.dataStore.data.map { it[keyLang] }

    val baseUrl: Flow<String> = context.dataStore.data.map {
        // The fallback is only returned on read and never written back, so the key stays absent
        // until setBaseUrl is called.
        it[keyBaseUrl] ?: "https://app-server.example/api/v1/"
    }

    val token: Flow<String?> = context.dataStore.data.map { it[keyToken] }

    // Parses the joined string back into a set, dropping blank pieces: a stored "A,,B" yields
    // {"A","B"}, and a missing key yields an empty set.
    val series: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[keySeries]?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
    }

    /** E-mail přihlášené osoby. */
    val signedInAs: Flow<String?> = context.dataStore.data.map { it[keySignedInAs] }

    /** Nabídnutá verze, kterou uživatel už viděl (dialog nové verze se pro ni neukáže). */
    val videnaVerze: Flow<String?> = context.dataStore.data.map { it[keyVidenaVerze] }

    /** ABRA Flexi user-id přihlášeného uživatele. */
    val abraUserId: Flow<String?> = context.dataStore.data.map { it[keyAbraUserId] }

    /** ABRA Flexi user-name přihlášeného uživatele. */
    val abraUserName: Flow<String?> = context.dataStore.data.map { it[keyAbraUserName] }

    suspend fun setTheme(mode: ThemeMode) {
        context.dataStore.edit { it[keyTheme] = mode.name }
    }

    suspend fun setLang(code: String?) {
        context.dataStore.edit {
            if (code == null) it.remove(keyLang) else it[keyLang] = code
        }
    }

    suspend fun setBaseUrl(url: String) {
        context.dataStore.edit { it[keyBaseUrl] = url }
    }

    suspend fun setVidenaVerze(verze: String) {
        context.dataStore.edit { it[keyVidenaVerze] = verze }
    }

    suspend fun setSignedInAs(email: String?) {
        context.dataStore.edit {
            // Unlike setLang and setToken, a blank value also clears the key, so an empty email is
            // never stored.
            if (email.isNullOrBlank()) it.remove(keySignedInAs) else it[keySignedInAs] = email
        }
    }

    /** Uloží user-id a user-name najednou; prázdné id smaže obojí. */
    suspend fun setAbraUser(id: String?, name: String?) {
        context.dataStore.edit {
            // Both keys are dropped together so a name never outlives its id.
            if (id.isNullOrBlank()) {
                it.remove(keyAbraUserId)
                it.remove(keyAbraUserName)
            } else {
                it[keyAbraUserId] = id
                // A null name is stored as an empty string, so abraUserName emits "" rather than
                // null while an id exists.
                it[keyAbraUserName] = name.orEmpty()
            }
        }
    }

    suspend fun setSeries(codes: Set<String>) {
        // Sorting makes the stored text independent of set order: {"B","A"} becomes "A,B", and an
        // empty set stores "", which reads back as an empty set.
        context.dataStore.edit { it[keySeries] = codes.sorted().joinToString(",") }
    }

    suspend fun setToken(token: String?) {
        context.dataStore.edit {
            // Only null clears the token; an empty string is stored as is.
            if (token == null) it.remove(keyToken) else it[keyToken] = token
        }
    }
}
