/*
 * PravidlaTest checks rules that need no running activity: how stored theme names map back to
 * ThemeMode, the failure text for an unreachable or malformed server, KodAnalyzer's reporting of
 * repeated codes, and the file names FileNaming builds for photos.
 */
package cloud.dalvero.mobileapp

import cloud.dalvero.mobileapp.data.FileNaming
import cloud.dalvero.mobileapp.data.api.ApiClient
import cloud.dalvero.mobileapp.ui.screens.KodAnalyzer
import cloud.dalvero.mobileapp.ui.theme.ThemeMode
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PravidlaTest {
    @Test
    fun storedThemeNameMapsBackAndAnythingElseIsAuto() {
        assertEquals(ThemeMode.DARK, ThemeMode.from("DARK"))
        assertEquals(ThemeMode.AUTO, ThemeMode.from(null))
        assertEquals(ThemeMode.AUTO, ThemeMode.from("dark"))
    }

    @Test
    fun unreachableOrMalformedServerIsAFailureThatSaysSo() = runBlocking {
        // A free port is taken and released at once, so nothing listens there and the connection
        // fails. The failure message has to name the host and port.
        val port = ServerSocket(0).use { it.localPort }
        val nedostupny = ApiClient({ "http://127.0.0.1:$port/api/v1/" }, { null }).rady().exceptionOrNull()!!
        assertTrue(nedostupny.message, nedostupny.message!!.contains("127.0.0.1:$port"))
        // Without a scheme the address does not parse, and the message shows it with the slash
        // volej appended.
        val spatny = ApiClient({ "server bez schématu" }, { null }).doklady(null, emptySet()).exceptionOrNull()!!
        assertEquals("Neplatná adresa serveru: server bez schématu/", spatny.message)
    }

    @Test
    fun theSameCodeInFollowingFramesIsReportedOnce() {
        val kody = mutableListOf<String>()
        val analyzer = KodAnalyzer { kody += it }
        // Frames are 240 by 240 with a row stride of 240. The null entry reports nothing and
        // leaves the last code as it was, so FV-1 after FV-2 is reported again.
        for (text in listOf("FV-1", "FV-1", null, "FV-2", "FV-1")) analyzer.snimek(qrSnimek(text), 240, 240, 240)
        assertEquals(listOf("FV-1", "FV-2", "FV-1"), kody)
    }

    @Test
    fun photoNamesAreSafeFileNamesOfTheDocumentNumber() {
        // The expected name is the number, trimmed and with each run of "/", space or "#" turned
        // into one hyphen, followed by _date_time.jpg. An empty number gives bez-dokladu instead.
        val t = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2026-07-13 10:17:30")!!.time
        assertEquals("FV-2026-0142_20260713_101730.jpg", FileNaming.photoName(" FV/2026 #0142 ", t))
        assertEquals("bez-dokladu_20260713_101730.jpg", FileNaming.photoName("", t))
    }
}
