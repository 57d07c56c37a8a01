/*
 * Drives the camera scan on the document search end to end. analyzer() opens the scanner and waits
 * until a PreviewView tagged with a KodAnalyzer is attached to the window. Each test then feeds
 * that analyzer a synthetic frame from qrSnimek and checks where the app goes: a known code opens
 * that document's photo capture, and an unknown code shows a message from which back returns to
 * the search.
 */
package cloud.dalvero.mobileapp

import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import cloud.dalvero.mobileapp.ui.screens.KodAnalyzer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Test

class ScanTest : AppTest() {
    private fun analyzer(): KodAnalyzer {
        kamera()
        // the scan button's label is hidden from semantics: it is the clickable without text outside the list
        text("Hledat doklad")
        compose.onNode(hasClickAction() and !hasText("", true) and !hasAnyAncestor(hasScrollAction())).performClick()
        text("Skenovat kód dokladu")
        // The search starts at the window's decor view, so the preview is found wherever it is
        // hosted; the lambda gives null until such a view exists.
        return cekej { najdi(compose.activity.window.decorView) }
    }

    /**
     * Depth-first search. A PreviewView yields its tag when that tag is a KodAnalyzer. Otherwise,
     * and for any other ViewGroup, the children are searched in order and the first non-null
     * result wins. A leaf matching nothing gives null.
     */
    private fun najdi(v: View): KodAnalyzer? =
        (v as? PreviewView)?.tag as? KodAnalyzer ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { najdi(it) }

    /**
     * The frame is always 240 x 240 because qrSnimek builds it that way, and the same 240 is
     * passed three times here.
     */
    private fun snimek(analyzer: KodAnalyzer, text: String) = analyzer.snimek(qrSnimek(text), 240, 240, 240)

    @Test
    fun codeOfADocumentOpensItsCapture() {
        snimek(analyzer(), "ZAK-0077/2026")
        text("Poznámka k fotce")
        text("ZAK-0077/2026")
    }

    @Test
    fun codeOfNoDocumentSaysSoAndBackReturns() {
        snimek(analyzer(), "XYZ-404")
        text("Kód XYZ-404 nepatří žádnému dokladu.")
        text("Skenovat kód dokladu")
        text("Zpět").performClick()
        text("Hledat doklad")
    }
}

/** A 240 x 240 camera frame's luminance plane with the QR code of [text] (white when null). */
fun qrSnimek(text: String?): ByteArray {
    val kod = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
    // The plane is row-major, so index it is pixel x = it % 240, y = it / 240; byte 241 is pixel
    // (1, 1). Dark modules become 0 and everything else -1, which is 255 as an unsigned byte. With
    // text null, kod is null and every byte is -1.
    return ByteArray(240 * 240) { if (kod?.get(it % 240, it / 240) == true) 0 else -1 }
}
