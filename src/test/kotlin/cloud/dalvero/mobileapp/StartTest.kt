/*
 * Starts a signed-in app with one queued photo (pripravit) and checks the first screen, the queue
 * badge and tab navigation. It also checks theme switching and the language flag, which reaches
 * the stub and the prefs. StartSignedOutTest prepares nothing and expects onboarding without the
 * queue tab. The badge and theme tests use native graphics mode so that real pixels exist to
 * sample.
 */
package cloud.dalvero.mobileapp

import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import cloud.dalvero.mobileapp.ui.Lang
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

class StartTest : AppTest() {
    override suspend fun pripravit() {
        prihlasit()
        fotka("D1", "FV-0142/2026")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun signedInOpensOnDokladyAndTabsOpenTheirScreens() {
        text("Hledat doklad").assertIsDisplayed()
        text("FV-0142/2026")
        // the queue tab's badge (drawn in the error colour) counts the waiting photo
        val fronta = text("Fronta").fetchSemanticsNode().boundsInWindow
        val obraz = obrazovka()
        // Scans every pixel inside the queue tab's bounds for the exact badge colour; a single
        // match is enough.
        val odznak = (fronta.left.toInt() until fronta.right.toInt()).any { x ->
            (fronta.top.toInt() until fronta.bottom.toInt()).any { y -> obraz.getPixel(x, y) == Color.rgb(0xB3, 0x26, 0x1E) }
        }
        assertTrue(odznak)
        text("Fotky").performClick()
        text("Fotky vozů")
        text("Fronta").performClick()
        text("Fronta fotografií")
        text("Nastavení").performClick()
        text("Sledované řady")
        text("Doklady").performClick()
        text("Hledat doklad")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "cs-night")
    fun themeChangesTheColours() {
        text("Nastavení").performClick()
        // Samples the pixel at the horizontal middle, one third down, as the page background.
        fun pozadi(): Int = obrazovka().let { it.getPixel(it.width / 2, it.height / 3) }
        // Dark means the channel sum is below 384, an average under 128 per channel; white sums to
        // 765 and is light.
        fun tmave(c: Int) = Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128
        text("Světlý").performClick()
        compose.waitUntil { runBlocking { app.prefs.theme.first() }.name == "LIGHT" }
        assertTrue(!tmave(pozadi()))
        text("Tmavý").performClick()
        compose.waitUntil { runBlocking { app.prefs.theme.first() }.name == "DARK" }
        assertTrue(tmave(pozadi()))
        // Light is chosen again before AUTO, so the final dark result can only come from following
        // the night qualifier, not from the earlier DARK choice.
        text("Světlý").performClick()
        compose.waitUntil { runBlocking { app.prefs.theme.first() }.name == "LIGHT" }
        // AUTO follows the system, which is in night mode here
        text("Podle systému").performClick()
        compose.waitUntil { runBlocking { app.prefs.theme.first() }.name == "AUTO" }
        assertTrue(tmave(pozadi()))
    }

    @Test
    fun englishFlagSwitchesTheLanguage() {
        text("Nastavení").performClick()
        text("Jazyk")
        // the flags are the clickable images without a text or description: Czech, then English
        compose.onAllNodes(hasClickAction() and !hasText("", true) and !hasContentDescription("", true))[1].performClick()
        compose.waitUntil { stub.jazyky["jana@example.cz"] == "en" }
        assertEquals("en", Lang.current())
        assertEquals("en", runBlocking { app.prefs.lang.first() })
        // Setting Robolectric's qualifiers to en before recreate() makes the recreated activity
        // resolve English resources.
        RuntimeEnvironment.setQualifiers("en")
        compose.activityRule.scenario.recreate()
        // the language change restarts the app on its first tab
        text("Settings").performClick()
        text("Language")
        text("Settings")
    }
}

class StartSignedOutTest : AppTest() {
    override suspend fun pripravit() {}

    @Test
    fun notSignedInShowsTheOnboarding() {
        text("Přihlásit se").assertIsDisplayed()
        text("Hledat uživatele")
        zadny("Fronta")
    }
}
