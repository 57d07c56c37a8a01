/*
 * Keeps the navigation route patterns and builds concrete routes from them. Every argument is
 * URL-encoded, so a slash inside a value stays within its own path segment, and dec reverses that
 * encoding.
 */
package cloud.dalvero.mobileapp.ui

import java.net.URLDecoder
import java.net.URLEncoder

/** Názvy obrazovek a sestavení-trasy s parametry. */
object Routes {
    const val DOKLADY = "doklady"
    const val FRONTA = "fronta"
    const val FOTKY = "fotky"
    const val NASTAVENI = "nastaveni"
    const val SCAN = "scan"
    const val CAPTURE = "capture/{dokladId}/{cislo}"
    /** Trasa bez dokladu. */
    const val CAPTURE_FREE = "capture-bez-dokladu"
    /** Trasa pro jeden snímek k více dokladům. */
    const val CAPTURE_MANY = "capture-vic/{dokladIds}/{popis}"

    /**
     * Ids are joined with commas before encoding, so ids [a, b] with popis "x y" give
     * capture-vic/a%2Cb/x+y.
     */
    fun captureMany(ids: List<String>, popis: String): String =
        "capture-vic/${enc(ids.joinToString(","))}/${enc(popis)}"

    fun capture(dokladId: String, cislo: String): String =
        "capture/${enc(dokladId)}/${enc(cislo)}"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * A missing argument decodes to an empty string rather than null.
     */
    fun dec(s: String?) = s?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
}
