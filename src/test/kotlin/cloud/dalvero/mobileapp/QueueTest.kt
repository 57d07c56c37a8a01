/*
 * QueueTest covers the upload queue. A queued row is sent with its form fields and file; a refused
 * upload becomes an error that is retried from the Fronta screen; the Fronta screen lists, deletes
 * and uploads rows. CaptureTest checks that the camera prompt appears without the permission, and
 * that the capture title counts photos already queued for the document.
 */
package cloud.dalvero.mobileapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import cloud.dalvero.mobileapp.data.db.UploadState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueTest : AppTest() {
    @Test
    fun workerSendsAQueuedPhotoToTheServer() {
        // One row carries two document ids joined by a comma, the way a batch capture queues it.
        val item = fotka("D1,D2", "FV-0142/2026, ZAK-0077/2026")
        app.scheduleUpload(false)
        // The row is polled until it reaches ODESLANO. Its remoteId must be the upload id recorded
        // by the server.
        val odeslano = cekej { radek(item.id)?.takeIf { it.state == UploadState.ODESLANO } }
        val nahrani = stub.nahrani.single()
        assertEquals(nahrani.id, odeslano.remoteId)
        // The server splits the comma-joined dokladId into separate ids.
        assertEquals(listOf("D1", "D2"), nahrani.dokladIds)
        assertEquals("U01", nahrani.pole["abraUserId"])
        assertArrayEquals(File(item.filePath).readBytes(), nahrani.soubor)
        // the batch photo counts for each of its documents
        val doklady = runBlocking { app.api.doklady(null, emptySet()) }.getOrThrow()
        // One batch upload adds to the photo counts of both D1 and D2.
        assertEquals(3, doklady.single { it.id == "D1" }.pocetFotek)
        assertEquals(1, doklady.single { it.id == "D2" }.pocetFotek)
    }

    @Test
    fun refusedUploadIsAnErrorUntilRetried() {
        val item = fotka("D1", "FV-0142/2026")
        val tokeny = HashMap(stub.tokeny)
        // With every token cleared, the upload is refused with 401.
        stub.tokeny.clear()
        app.scheduleUpload(false)
        val chyba = cekej { radek(item.id)?.takeIf { it.state == UploadState.CHYBA } }
        // One failed run means one attempt, and lastError holds the server's status and text.
        assertEquals(1, chyba.attempts)
        assertEquals("HTTP 401: Neplatný nebo chybějící token", chyba.lastError)

        text("Fronta").performClick()
        text("HTTP 401: Neplatný nebo chybějící token")
        stub.tokeny.putAll(tokeny)
        // Retrying re-enqueues with REPLACE once the tokens are restored, and the row then reaches
        // ODESLANO.
        text("Zkusit znovu").performClick()
        cekej { radek(item.id)?.takeIf { it.state == UploadState.ODESLANO } }
        zadny("Zkusit znovu")
    }

    @Test
    fun queueScreenShowsDeletesAndUploadsNow() {
        text("Fronta").performClick()
        text("Žádné fotografie čekající na nahrání")
        // The older row is dated two minutes back, so the list order is certain.
        val starsi = fotka("D1", "FV-0142/2026", System.currentTimeMillis() - 120_000)
        val novejsi = fotka("D2", "ZAK-0077/2026")
        text("FV-0142/2026")
        text("ZAK-0077/2026")
        // The row shows its time in the d. M. yyyy HH:mm format of the default locale.
        text(SimpleDateFormat("d. M. yyyy HH:mm", Locale.getDefault()).format(Date(starsi.createdAt)))
        text("Čeká")
        // the newest row is first
        compose.onAllNodesWithContentDescription("Smazat")[0].performClick()
        zadny("ZAK-0077/2026")
        // Deleting removes both the row and its file and leaves the other row in place.
        assertFalse(File(novejsi.filePath).exists())
        assertNull(radek(novejsi.id))
        assertTrue(File(starsi.filePath).exists())

        // Only the remaining row is uploaded, so the server records one upload for D1.
        text("Nahrát teď").performClick()
        text("Odesláno")
        assertEquals(listOf("D1"), stub.nahrani.single().dokladIds)
    }
}

class CaptureTest : AppTest() {
    @Test
    fun withoutTheCameraPermissionThePromptShows() {
        // Without the camera permission, opening a document shows the permission prompt instead of
        // the camera.
        text("FV-0142/2026").performClick()
        text("Přístup k fotoaparátu")
        text("Povolit")
    }

    @Test
    fun withThePermissionTheTitleShowsTheDocumentAndItsQueuedCount() {
        // The camera is set up and one photo is already queued for D1, so the title counts the
        // next shot as the second.
        kamera()
        fotka("D1", "FV-0142/2026")
        text("FV-0142/2026").performClick()
        text("Toto bude 2. fotka dokladu")
        // Cancelling returns to the document list, which shows its search field again.
        text("Zrušit").performClick()
        text("Hledat doklad")
    }
}
