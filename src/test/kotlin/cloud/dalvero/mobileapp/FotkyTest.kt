/*
 * FotkyTest opens the photos tab before every test and waits for the first photo. The tests cover
 * searching by plate, VIN or order; assigning a photo to a document through the picker, with a
 * second assignment refused by the server; and opening a photo's file through a view intent.
 */
package cloud.dalvero.mobileapp

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FotkyTest : AppTest() {
    @Before
    fun fotky() {
        text("Fotky").performClick()
        text("1AB2345")
    }

    @Test
    fun aPlateVinOrOrderShowsOnlyTheMatchingPhotos() {
        text("2CD6789")
        // The typed text then becomes the field's content, and the replacement below finds the
        // field by that text.
        compose.onNodeWithText("Hledat (RZ / VIN / zakázka)").performTextInput("WF0A")
        zadny("1AB2345")
        text("2CD6789")
        compose.onNodeWithText("WF0A").performTextReplacement("z-1003")
        zadny("2CD6789")
        text("3EF1122")
    }

    @Test
    fun assigningThroughTheDocumentPickerIsRecordedAndARefusalShowsItsError() {
        // Assigns the photo in the first row to a document through the picker.
        text("Přiřadit").performClick()
        text("Přiřadit k dokladu")
        compose.onNodeWithText("Hledat (číslo / RZ / VIN / zakázka)").performTextInput("0143")
        zadny("FV-0142/2026")
        text("Faktura vydaná · Toyota Corolla")
        text("Stornovaný")
        text("FV-0143/2026").performClick()
        text("Fotka přiřazena k dokladu FV-0143/2026.")
        // stub.prirazeni maps photo ids to document ids, so this proves the server recorded the
        // assignment.
        assertEquals("D4", stub.prirazeni["F1"])
        text("OK").performClick()
        // the list is loaded again and shows the assignment
        text("Doklad FV-0143/2026")

        // Assigning the same photo again is refused with 409, and the screen shows the server's
        // text. The recorded document stays the same.
        text("Přiřadit").performClick()
        text("ZAK-0077/2026").performClick()
        text("Přiřazení se nepovedlo: HTTP 409: Fotka F1 už je přiřazená k dokladu D4")
        assertEquals("D4", stub.prirazeni["F1"])
    }

    @Test
    fun tappingAPhotoOpensIt() {
        text("1AB2345").performClick()
        // The tap must start an ACTION_VIEW intent whose data is the file's URL on the StubServer.
        val otevreni = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, otevreni.action)
        assertEquals("${stub.adresa}/soubory/fotka-F1.png", otevreni.dataString)
    }
}
