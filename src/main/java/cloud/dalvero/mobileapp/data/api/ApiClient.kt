/*
 * Every server call goes through one private path. Each public method picks a path relative to the
 * API root, optional query pairs or a JSON or multipart body, and a reader for the response. volej
 * resolves the path against the current base URL, adds the bearer token, runs the request on the
 * IO dispatcher, turns any non-2xx reply into an IOException and wraps the whole attempt in a
 * Result. Both providers are read again on every call, so a changed server address or token takes
 * effect on the next request without building a new client.
 */
package cloud.dalvero.mobileapp.data.api

import cloud.dalvero.mobileapp.data.db.PhotoQueueItem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * Klient API serveru (<server>/api/v1/). Token jde v hlavičce Authorization: Bearer;
 * každé volání vrací Result, jehož chyba říká, co se stalo (HTTP kód a text serveru, nedostupnost).
 */
class ApiClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
) {
    /**
     * A single OkHttpClient is shared by all calls this instance makes.
     */
    private val http = OkHttpClient()
    /**
     * Fields the server adds beyond the data classes are skipped, so decoding does not fail on
     * them.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sends the installed version as the nainstalovana query parameter so the server can answer
     * relative to it.
     */
    suspend fun verze(nainstalovana: String): Result<VerzeResponse> =
        get("verze", "nainstalovana" to nainstalovana)

    /** Doklady; prázdné řady = všechny. */
    suspend fun doklady(query: String?, series: Set<String>): Result<List<Doklad>> =
        get<DokladyResponse>("doklady", "q" to query, "rady" to series.sorted().joinToString(",").ifEmpty { null })
            .map { it.items }

    /**
     * A null query is left out of the URL, so the server gets no q parameter at all.
     */
    suspend fun fotky(query: String?): Result<List<Fotka>> =
        get<PrilohyResponse>("fotky", "q" to query).map { it.items }

    /**
     * Returns the raw response bytes with no JSON decoding.
     */
    suspend fun avatar(): Result<ByteArray> = volej("avatar") { it.bytes() }

    /**
     * The response is decoded straight as a JSON array, not as an object with items.
     */
    suspend fun uzivatele(query: String): Result<List<AbraUser>> = get("uzivatele", "q" to query)

    /**
     * The series list is unwrapped from the items field of the response object.
     */
    suspend fun rady(): Result<List<Rada>> = get<RadyResponse>("rady").map { it.items }

    /** Uloží na server sledované řady přihlášeného uživatele. */
    suspend fun ulozRady(rady: Set<String>): Result<Unit> =
        posli("rady", buildJsonObject { put("rady", JsonArray(rady.sorted().map(::JsonPrimitive))) })

    /** Jazyk appky (null = systémový). */
    suspend fun ulozJazyk(jazyk: String?): Result<Unit> =
        posli("jazyk", buildJsonObject { put("jazyk", jazyk) })

    /**
     * POSTs to a path that carries the photo id, with the document id in the JSON body.
     */
    suspend fun pripojFotku(fotkaId: String, dokladId: String): Result<Unit> =
        posli("fotky/$fotkaId/prirazeni", buildJsonObject { put("dokladId", dokladId) })

    /**
     * Four string fields are posted as one JSON object, and only success or failure comes back.
     */
    suspend fun odesliHlaseni(popis: String, kontext: String, verzeApp: String, zarizeni: String): Result<Unit> =
        posli("hlaseni", buildJsonObject {
            put("popis", popis)
            put("kontext", kontext)
            put("verzeApp", verzeApp)
            put("zarizeni", zarizeni)
        })

    /** Nahraje jednu fotku z fronty i s jejími údaji. */
    suspend fun nahraj(item: PhotoQueueItem): Result<UploadResponse> {
        // The file is streamed from the queue item's path when the request is written, so it must
        // still exist at that point.
        val soubor = File(item.filePath)
        // dokladId and dokladCislo go as single form fields, and QueueTest queues ids joined by
        // commas; porizeno is the createdAt number as text.
        val telo = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("soubor", soubor.name, soubor.asRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("dokladId", item.dokladId)
            .addFormDataPart("dokladCislo", item.dokladCislo)
            .addFormDataPart("poznamka", item.note)
            .addFormDataPart("abraUserId", item.abraUserId)
            .addFormDataPart("abraUserName", item.abraUserName)
            .addFormDataPart("porizeno", item.createdAt.toString())
            .build()
        // The response is decoded as UploadResponse, and its id is what UploadWorker stores as the
        // remote id.
        return volej("nahrani", telo = telo) { json.decodeFromString<UploadResponse>(it.string()) }
    }

    /**
     * Inline and reified, so T survives to decodeFromString; the whole body is read as text before
     * decoding.
     */
    private suspend inline fun <reified T> get(cesta: String, vararg parametry: Pair<String, String?>): Result<T> =
        volej(cesta, *parametry) { json.decodeFromString<T>(it.string()) }

    /**
     * The reader ignores the body, so any 2xx reply counts as success.
     */
    private suspend fun posli(cesta: String, telo: JsonObject): Result<Unit> =
        volej(cesta, telo = telo.toString().toRequestBody("application/json".toMediaType())) {}

    /**
     * A non-null telo makes the request a POST; without it the request is a GET.
     */
    private suspend fun <T> volej(
        cesta: String,
        vararg parametry: Pair<String, String?>,
        telo: RequestBody? = null,
        cti: (ResponseBody) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        // Every exception thrown below, whether a bad address, a network error, an HTTP error or a
        // decode error, becomes Result.failure instead of propagating.
        runCatching {
            val zaklad = baseUrlProvider().trimEnd('/') + "/"
            // A base without a scheme does not parse, so the chain yields null and the error below
            // names the address with the added slash.
            val url = zaklad.toHttpUrlOrNull()?.newBuilder(cesta)
                ?: throw IOException("Neplatná adresa serveru: $zaklad")
            // Null values drop their parameter. This is how doklady omits rady for an empty set.
            parametry.forEach { (k, v) -> if (v != null) url.addQueryParameter(k, v) }
            val pozadavek = Request.Builder().url(url.build())
            // With no token the request goes out without an Authorization header.
            tokenProvider()?.let { pozadavek.header("Authorization", "Bearer $it") }
            if (telo != null) pozadavek.post(telo)
            // use closes the response after cti has read the body.
            http.newCall(pozadavek.build()).execute().use { odpoved ->
                val body = odpoved.body ?: throw IOException("Prázdná odpověď")
                // The error text is the server's body, or the HTTP reason phrase when that body is
                // blank. For example, a 401 reply becomes "HTTP 401: " followed by the server's
                // text.
                if (!odpoved.isSuccessful) {
                    throw IOException("HTTP ${odpoved.code}: ${body.string().ifBlank { odpoved.message }}")
                }
                // cti runs only for successful responses, inside use.
                cti(body)
            }
        }
    }
}
