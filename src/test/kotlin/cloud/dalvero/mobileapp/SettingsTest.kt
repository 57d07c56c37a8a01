/*
 * Opens the settings tab before every test and checks each section against the stored prefs and
 * the stub server. The ABRA user picker filters by typed text and saves the chosen id and name. A
 * series toggle is saved locally and then pushed to the server. The server and token fields
 * persist what is typed, with the token masked until revealed. The signed-in row places an avatar
 * before the e-mail. A problem report can only be sent with a non-blank description and arrives
 * with device and app version.
 */
package cloud.dalvero.mobileapp

import android.os.Build
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SettingsTest : AppTest() {
    @Before
    fun nastaveni() {
        text("Nastavení").performClick()
    }

    @Test
    fun abraUserIsFoundChosenAndChanged() {
        text("Jana Nováková")
        text("Změnit").performScrollTo().performClick()
        // Typing a fragment narrows the list: one matching user must appear and a non-matching one
        // must be gone before the choice is made.
        text("Hledat uživatele").performScrollTo().performTextInput("nov")
        text("Pavel Novotný")
        zadny("Petr Svoboda")
        text("Pavel Novotný").performScrollTo().performClick()
        text("Změnit")
        // The prefs are flows, so first() reads the currently stored value, and runBlocking holds
        // the test thread until it arrives.
        assertEquals("U03", runBlocking { app.prefs.abraUserId.first() })
        assertEquals("Pavel Novotný", runBlocking { app.prefs.abraUserName.first() })
    }

    @Test
    fun watchedSeriesComeFromTheServerAndAreSaved() {
        text("ZAK").performScrollTo().performClick()
        // The stored set must become exactly this one code; waitUntil polls until it does.
        compose.waitUntil { runBlocking { app.prefs.series.first() } == setOf("ZAK") }
        text("ZAK — Zakázkové listy")
        text("Uložit sledované řady na server").performScrollTo().performClick()
        // The stub records the pushed list under the signed-in user's e-mail, so the wait checks
        // what the server received, not local state.
        compose.waitUntil { stub.sledovaneRady["jana@example.cz"] == listOf("ZAK") }
    }

    @Test
    fun serverAndTokenFieldsStoreWhatIsTypedAndTheEyeShowsTheToken() {
        val token = runBlocking { app.prefs.token.first() }!!
        // The server field is found as the editable node showing the stub's API URL, so the app
        // starts pointed at the stub.
        val pole = compose.onNode(hasSetTextAction() and hasText(stub.api))
        // Only the stored value is checked afterwards, not any request to the new address.
        pole.performScrollTo().performTextReplacement("http://127.0.0.1:9/api/v1/")
        compose.waitUntil { runBlocking { app.prefs.baseUrl.first() } == "http://127.0.0.1:9/api/v1/" }

        // hidden until the eye is tapped
        assertTrue(compose.onAllNodes(hasText(token)).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Ukázat token").performScrollTo().performClick()
        text(token)
        // The surrounding spaces are typed on purpose: the next wait expects the stored token
        // without them.
        compose.onNode(hasSetTextAction() and hasText(token)).performTextReplacement(" novy-token ")
        compose.waitUntil { runBlocking { app.prefs.token.first() } == "novy-token" }
        compose.onNodeWithContentDescription("Skrýt token").performClick()
        zadny("novy-token")
        compose.onNode(hasContentDescription("Ukázat token")).assertExists()
    }

    @Test
    fun signedInShowsTheAvatarBesideTheEmail() {
        // the 48 dp picture and its gap push the e-mail to the right
        compose.waitUntil { text("jana@example.cz").fetchSemanticsNode().boundsInRoot.left > 60 * compose.density.density }
    }

    @Test
    fun problemReportReachesTheServerWithDeviceAndVersion() {
        text("Nahlásit problém").performScrollTo().performClick()
        val odeslat = text("Odeslat")
        odeslat.assertIsNotEnabled()
        compose.onNodeWithText("Popis problému").performTextInput("   ")
        // Whitespace alone must leave the send button disabled, just like an empty field.
        odeslat.assertIsNotEnabled()
        compose.onNodeWithText("Popis problému").performTextReplacement("Fotka se neodeslala")
        odeslat.assertIsEnabled().performClick()
        text("Hlášení odesláno – díky.")
        // single() also asserts that exactly one report reached the stub.
        val hlaseni = stub.hlaseni.single()
        assertEquals("Fotka se neodeslala", hlaseni["popis"]!!.jsonPrimitive.content)
        assertEquals("0.3.0", hlaseni["verzeApp"]!!.jsonPrimitive.content)
        // The device string is only checked to contain model and Android release, so other text
        // around them is allowed.
        assertTrue(hlaseni["zarizeni"]!!.jsonPrimitive.content.contains("${Build.MODEL}, Android ${Build.VERSION.RELEASE}"))
    }
}
