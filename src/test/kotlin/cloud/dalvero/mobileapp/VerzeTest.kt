/*
 * Checks the update offer. pripravit signs in and makes the stub advertise a newer version, so the
 * dialog shows on start. Putting it off stores the seen version and survives a recreate. Without
 * install permission, the update opens the unknown-sources setting and downloads nothing. With
 * permission, the APK is saved and opened through a content URI. A 404 keeps the dialog and stores
 * nothing.
 */
package cloud.dalvero.mobileapp

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VerzeTest : AppTest() {
    override suspend fun pripravit() {
        prihlasit()
        stub.verze = "0.4.0"
    }

    /**
     * Where the app is expected to save the download; the installer intent's content URI names the
     * same relative path.
     */
    private val apk get() = File(app.filesDir, "aktualizace/BMRC-Foto.apk")

    @Test
    fun newerVersionIsOfferedUntilPutOff() {
        text("Nová verze 0.4.0")
        text("Máte verzi 0.3.0.")
        text("•  Skenování QR kódů dokladů")
        text("0.3.1 · 2026-11-10")
        text("Později").performClick()
        zadny("Nová verze 0.4.0")
        compose.waitUntil { runBlocking { app.prefs.videnaVerze.first() } == "0.4.0" }
        compose.activityRule.scenario.recreate()
        text("Hledat doklad")
        zadny("Nová verze 0.4.0")
    }

    @Test
    fun withoutTheInstallPermissionItsSettingOpensAndNothingIsDownloaded() {
        // The shadow package manager answers canRequestPackageInstalls() with this value.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        text("Aktualizovat").performClick()
        val nastaveni = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nastaveni.action)
        assertEquals("package:${app.packageName}", nastaveni.dataString)
        assertFalse(apk.exists())
        text("Nová verze 0.4.0")
    }

    @Test
    fun withTheInstallPermissionTheApkIsDownloadedAndHandedToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        text("Aktualizovat").performClick()
        // The installer intent is looked up on the application, not on the activity as in the
        // permission test.
        val instalace = cekej { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, instalace.action)
        assertEquals("application/vnd.android.package-archive", instalace.type)
        assertEquals("content://${app.packageName}.files/aktualizace/BMRC-Foto.apk", instalace.dataString)
        // The saved file must equal the stub's APK byte for byte.
        assertArrayEquals(stub.apk, apk.readBytes())
        zadny("Nová verze 0.4.0")
    }

    @Test
    fun failedDownloadShowsItsErrorInTheDialog() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A null APK makes the stub answer the download with 404, which the dialog must show.
        stub.apk = null
        text("Aktualizovat").performClick()
        text("Chyba: HTTP 404")
        text("Nová verze 0.4.0")
        // A failed download is not recorded as the version seen.
        assertNull(runBlocking { app.prefs.videnaVerze.first() })
    }
}

class VerzeSameTest : AppTest() {
    @Test
    fun sameVersionShowsNoDialog() {
        text("FV-0142/2026")
        // Waiting for idle lets the version check finish first, so the absence checks cannot pass
        // before the dialog had a chance to appear.
        compose.waitForIdle()
        zadny("Nová verze", true)
        zadny("Aktualizovat")
    }
}
