/*
 * These tests check the document list against the StubServer data: loading, narrowing by a typed
 * query, the empty message, an error with a working retry, and narrowing to the stored watched
 * series both in the list and in the photo screen's document picker.
 */
package cloud.dalvero.mobileapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class DokladyTest : AppTest() {
    @Test
    fun listLoadsAndAQueryNarrowsIt() {
        text("FV-0142/2026")
        // After typing, the field shows "pneu", which is how the replacement step below finds it.
        compose.onNodeWithText("Hledat doklad").performTextInput("pneu")
        zadny("FV-0142/2026")
        text("ZAK-0077/2026")
        compose.onNodeWithText("pneu").performTextReplacement("nic takového")
        text("Žádné doklady.")
    }

    @Test
    fun refusedRequestShowsTheErrorAndRetryLoadsAgain() {
        // A copy of the tokens is kept and the originals are cleared so every request is refused
        // with 401. They are put back before Zkusit znovu is tapped.
        val tokeny = HashMap(stub.tokeny)
        stub.tokeny.clear()
        text("HTTP 401: Neplatný nebo chybějící token")
        stub.tokeny.putAll(tokeny)
        text("Zkusit znovu").performClick()
        text("FV-0142/2026")
    }
}

class DokladyWatchedSeriesTest : AppTest() {
    override suspend fun pripravit() {
        prihlasit()
        // The FV series is stored before launch, so the first load already asks only for FV.
        app.prefs.setSeries(setOf("FV"))
    }

    @Test
    fun watchedSeriesNarrowTheList() {
        text("FV-0143/2026")
        text("FV-0142/2026")
        zadny("ZAK-0077/2026")
    }

    @Test
    fun thePhotosDocumentPickerListsOnlyWatchedSeries() {
        // The watched series also limit the document picker opened from the photo screen.
        text("Fotky").performClick()
        text("1AB2345")
        text("Přiřadit").performClick()
        text("FV-0142/2026")
        zadny("ZAK-0077/2026")
    }
}
