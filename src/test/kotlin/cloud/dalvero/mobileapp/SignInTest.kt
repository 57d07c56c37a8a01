/*
 * Runs the whole sign-in cycle from a signed-out start, since pripravit does nothing here. The
 * test plays the browser: it fetches the stub's page, posts an e-mail and hands the redirect's
 * link back to the activity. It then picks an ABRA user, which ends onboarding, and signs out,
 * which must clear the stored token and account.
 */
package cloud.dalvero.mobileapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    override suspend fun pripravit() {}

    @Test
    fun signInThroughTheBrowserThenChooseAnAbraUserThenSignOut() {
        text("Přihlásit se").performClick()
        // Robolectric records started activities instead of launching them; this takes the one the
        // click fired.
        val prohlizec = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, prohlizec.action)
        val stranka = prohlizec.data.toString()
        assertTrue(stranka, stranka.startsWith("${stub.adresa}/sign/in?zarizeni="))

        // what the browser does: the page has an e-mail field, sending it leads to the app's link
        assertTrue(URL(stranka).readText().contains("name=\"email\""))
        val odeslani = URL("${stub.adresa}/sign/in").openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header, the app's own-scheme
        // link, can be read directly.
        odeslani.instanceFollowRedirects = false
        odeslani.doOutput = true
        odeslani.outputStream.use { it.write("zarizeni=robolectric&email=petr%40example.cz".toByteArray()) }
        assertEquals(302, odeslani.responseCode)
        val odkaz = Intent(Intent.ACTION_VIEW, Uri.parse(odeslani.getHeaderField("Location")))
        compose.runOnUiThread {
            // Delivers the link on the UI thread as a new intent to the running activity, as if
            // the system had routed it there.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, odkaz)
        }
        text("petr@example.cz")
        text("Přihlášen")
        // The stored token must be one the stub issued, and for the e-mail that was posted.
        assertEquals("petr@example.cz", stub.tokeny[runBlocking { app.prefs.token.first() }])

        text("Hledat uživatele").performScrollTo().performTextInput("svob")
        text("Petr Svoboda").performScrollTo().performClick()
        // onboarding is over: the app opens on the documents
        text("Hledat doklad")
        assertEquals("U02", runBlocking { app.prefs.abraUserId.first() })

        text("Nastavení").performClick()
        text("Odhlásit").performClick()
        text("Přihlásit se")
        assertNull(runBlocking { app.prefs.token.first() })
        assertNull(runBlocking { app.prefs.signedInAs.first() })
    }
}
