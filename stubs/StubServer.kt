// Stand-in for the app's server (it can't be had here): a small working replacement on the JDK's
// HTTP server, on a free port of 127.0.0.1, used by the tests and README's start. It serves the
// API under /api/v1/ (documents, ABRA users, series, car photos, version, uploads, reports), the
// update APK, images, and a plain sign-in page that issues a token and opens the app's link.
// Its data is seeded from stubs/data.json; everything sent to it is kept in memory.
package cloud.dalvero.mobileapp.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubServer(data: File = File("stubs/data.json")) : AutoCloseable {

    /** One upload: the document ids it was sent for, its form fields and the photo's bytes. */
    class Nahrani(val id: String, val dokladIds: List<String>, val pole: Map<String, String>, val soubor: ByteArray)

    private val seed = Json.parseToJsonElement(data.readText()).jsonObject
    private val doklady = seed["doklady"]!!.jsonArray.map { it.jsonObject }
    private val fotky = seed["fotky"]!!.jsonArray.map { it.jsonObject }
    private val rady = seed["rady"]!!.jsonArray.map { it.jsonObject }
    private val uzivatele = seed["uzivatele"]!!.jsonArray.map { it.jsonObject }

    /** The version this server offers; the app's installed one is compared with it. */
    var verze: String = seed["verze"]!!.jsonObject.text("aktualni")
    /** The update's APK; null answers 404. */
    var apk: ByteArray? = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> z.putNextEntry(ZipEntry("AndroidManifest.xml")); z.write(verze.toByteArray()) }
    }.toByteArray()

    val tokeny = ConcurrentHashMap<String, String>()
    val nahrani = CopyOnWriteArrayList<Nahrani>()
    /** Photo id -> document id. */
    val prirazeni = ConcurrentHashMap<String, String>()
    val hlaseni = CopyOnWriteArrayList<JsonObject>()
    val sledovaneRady = ConcurrentHashMap<String, List<String>>()
    val jazyky = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> try { obsluz(ex) } finally { ex.close() } }
        start()
    }
    val adresa = "http://127.0.0.1:${server.address.port}"
    val api = "$adresa/api/v1/"

    fun vydejToken(email: String): String = UUID.randomUUID().toString().also { tokeny[it] = email }

    override fun close() = server.stop(0)

    private fun obsluz(ex: HttpExchange) {
        val cesta = ex.requestURI.path
        val dotaz = formular(ex.requestURI.rawQuery)
        val post = ex.requestMethod == "POST"
        try {
            when {
                cesta == "/sign/in" && !post -> ex.posli(200, prihlaseni(dotaz["zarizeni"].orEmpty()), "text/html; charset=utf-8")
                cesta == "/sign/in" -> {
                    val pole = formular(String(ex.requestBody.readBytes()))
                    val email = pole["email"].orEmpty().trim()
                    if (email.isBlank()) return ex.posli(400, prihlaseni(pole["zarizeni"].orEmpty()), "text/html; charset=utf-8")
                    val odkaz = "cloud.dalvero.mobileapp://prihlaseni?token=${vydejToken(email)}&email=${enc(email)}"
                    ex.responseHeaders.add("Location", odkaz)
                    ex.posli(302, "<a href=\"$odkaz\">Otevřít aplikaci</a>", "text/html; charset=utf-8")
                }
                cesta == "/soubory/aplikace.apk" ->
                    apk?.let { ex.posli(200, it, "application/vnd.android.package-archive") } ?: ex.posli(404, "APK není")
                cesta.startsWith("/soubory/") -> ex.posli(200, obrazek(cesta), "image/png")
                cesta == "/api/v1/verze" -> ex.posliJson(verzeOdpoved(dotaz["nainstalovana"].orEmpty()))
                !cesta.startsWith("/api/v1/") -> ex.posli(404, "Neznámá cesta $cesta")
                else -> {
                    val email = tokeny[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                        ?: return ex.posli(401, "Neplatný nebo chybějící token")
                    api(ex, cesta.removePrefix("/api/v1/"), dotaz, email, post)
                }
            }
        } catch (e: Exception) {
            ex.posli(500, e.toString())
        }
    }

    private fun api(ex: HttpExchange, cesta: String, dotaz: Map<String, String>, email: String, post: Boolean) {
        val q = dotaz["q"].orEmpty().trim()
        when {
            cesta == "doklady" -> {
                val vybrane = dotaz["rady"].orEmpty().split(',').filter { it.isNotBlank() }
                val items = doklady.filter { d ->
                    (vybrane.isEmpty() || d.text("rada") in vybrane) &&
                        listOf("cislo", "popis", "zakazka", "rz", "vin", "znacka", "model").any { d.text(it).contains(q, true) }
                }.map { d -> JsonObject(d + ("pocetFotek" to JsonPrimitive(pocetFotek(d)))) }
                ex.posliJson(seznam(items))
            }
            cesta == "fotky" && !post -> ex.posliJson(seznam(fotky.filter { f ->
                listOf("rz", "vin", "zakazka").any { f.text(it).contains(q, true) }
            }.map { f ->
                val doklad = doklady.firstOrNull { it.text("id") == prirazeni[f.text("id")] }
                JsonObject(f + ("url" to JsonPrimitive("$adresa/soubory/fotka-${f.text("id")}.png")) +
                    ("dokladCislo" to (doklad?.get("cislo") ?: JsonNull)))
            }))
            cesta.startsWith("fotky/") && cesta.endsWith("/prirazeni") && post -> {
                val fotka = cesta.removePrefix("fotky/").removeSuffix("/prirazeni")
                val dokladId = ex.jsonTelo().text("dokladId")
                when {
                    fotky.none { it.text("id") == fotka } -> ex.posli(404, "Neznámá fotka $fotka")
                    doklady.none { it.text("id") == dokladId } -> ex.posli(404, "Neznámý doklad $dokladId")
                    prirazeni[fotka] != null -> ex.posli(409, "Fotka $fotka už je přiřazená k dokladu ${prirazeni[fotka]}")
                    else -> { prirazeni[fotka] = dokladId; ex.hotovo() }
                }
            }
            cesta == "avatar" -> ex.posli(200, obrazek(email), "image/png")
            cesta == "uzivatele" -> ex.posliJson(JsonArray(uzivatele.filter { it.text("jmeno").contains(q, true) }))
            cesta == "rady" && !post -> ex.posliJson(seznam(rady.map { r ->
                JsonObject(r + ("pocet" to JsonPrimitive(doklady.count { it.text("rada") == r.text("kod") })))
            }))
            cesta == "rady" -> {
                sledovaneRady[email] = ex.jsonTelo()["rady"]!!.jsonArray.map { it.jsonPrimitive.content }
                ex.hotovo()
            }
            cesta == "jazyk" && post -> {
                val jazyk = ex.jsonTelo()["jazyk"]
                if (jazyk is JsonPrimitive && jazyk !is JsonNull) jazyky[email] = jazyk.content else jazyky.remove(email)
                ex.hotovo()
            }
            cesta == "hlaseni" && post -> {
                val hlaseni = ex.jsonTelo()
                if (hlaseni.text("popis").isBlank()) return ex.posli(400, "Chybí popis")
                this.hlaseni += JsonObject(hlaseni + ("email" to JsonPrimitive(email)))
                ex.hotovo()
            }
            cesta == "nahrani" && post -> {
                val casti = multipart(ex)
                val soubor = casti["soubor"] ?: return ex.posli(400, "Chybí soubor")
                val pole = casti.filterKeys { it != "soubor" }.mapValues { String(it.value) }
                val ids = pole["dokladId"].orEmpty().split(',').filter { it.isNotBlank() }
                ids.firstOrNull { id -> doklady.none { it.text("id") == id } }?.let { return ex.posli(404, "Neznámý doklad $it") }
                val zaznam = Nahrani("N${nahrani.size + 1}", ids, pole, soubor)
                nahrani += zaznam
                ex.posliJson(buildJsonObject { put("id", zaznam.id); put("status", "ulozeno") })
            }
            else -> ex.posli(404, "Neznámá cesta $cesta")
        }
    }

    private fun pocetFotek(d: JsonObject): Int {
        val id = d.text("id")
        return (d["pocetFotek"]?.jsonPrimitive?.content?.toInt() ?: 0) +
            nahrani.count { id in it.dokladIds } + prirazeni.values.count { it == id }
    }

    private fun verzeOdpoved(nainstalovana: String): JsonObject {
        val v = seed["verze"]!!.jsonObject
        return JsonObject(v + mapOf(
            "aktualni" to JsonPrimitive(verze),
            "jeNovejsi" to JsonPrimitive(porovnej(verze, nainstalovana) > 0),
            "odkaz" to JsonPrimitive("$adresa/soubory/aplikace.apk"),
        ))
    }

    private fun porovnej(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val r = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (r != 0) return r
        }
        return 0
    }

    private fun prihlaseni(zarizeni: String) = """<!doctype html><html><body><h1>Přihlášení</h1>
        <form method="post" action="/sign/in"><input type="hidden" name="zarizeni" value="${html(zarizeni)}">
        <label>E-mail <input type="email" name="email"></label><button type="submit">Přihlásit</button></form></body></html>"""

    /** A solid square whose colour follows the name, as a PNG. */
    private fun obrazek(jmeno: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(jmeno.hashCode() and 0xFFFFFF); fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun multipart(ex: HttpExchange): Map<String, ByteArray> {
        val hranice = ("--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")).toByteArray()
        val telo = ex.requestBody.readBytes()
        val casti = mutableMapOf<String, ByteArray>()
        var i = najdi(telo, hranice, 0)
        while (i >= 0) {
            val zacatek = i + hranice.size + 2
            val dalsi = najdi(telo, hranice, zacatek)
            if (dalsi < 0) break
            val cast = telo.copyOfRange(zacatek, dalsi - 2)
            val oddel = najdi(cast, "\r\n\r\n".toByteArray(), 0)
            val jmeno = Regex("name=\"([^\"]*)\"").find(String(cast, 0, oddel))!!.groupValues[1]
            casti[jmeno] = cast.copyOfRange(oddel + 4, cast.size)
            i = dalsi
        }
        return casti
    }

    private fun najdi(v: ByteArray, co: ByteArray, od: Int): Int =
        (od..v.size - co.size).firstOrNull { i -> co.indices.all { v[i + it] == co[it] } } ?: -1

    private fun seznam(items: List<JsonElement>) = buildJsonObject { put("items", JsonArray(items)); put("total", items.size) }

    private fun formular(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
    private fun JsonObject.text(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()
    private fun HttpExchange.jsonTelo() = Json.parseToJsonElement(String(requestBody.readBytes())).jsonObject
    private fun HttpExchange.hotovo() = posli(200, "{}", "application/json")
    private fun HttpExchange.posliJson(telo: JsonElement) = posli(200, telo.toString(), "application/json; charset=utf-8")
    private fun HttpExchange.posli(kod: Int, telo: String, typ: String = "text/plain; charset=utf-8") = posli(kod, telo.toByteArray(), typ)
    private fun HttpExchange.posli(kod: Int, telo: ByteArray, typ: String) {
        responseHeaders.add("Content-Type", typ)
        sendResponseHeaders(kod, if (telo.isEmpty()) -1 else telo.size.toLong())
        responseBody.use { it.write(telo) }
    }
}
