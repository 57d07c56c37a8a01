package cloud.dalvero.mobileapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cloud.dalvero.mobileapp.data.dataStore
import cloud.dalvero.mobileapp.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity against the stand-in server; [pripravit] sets the stored state before the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "cs")
abstract class AppTest {
    val stub = StubServer()
    val app: MobileApp get() = ApplicationProvider.getApplicationContext()
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
            app.dataStore.edit { it.clear() }
            app.prefs.setBaseUrl(stub.api)
            // no update offer unless a test asks for one
            stub.verze = BuildConfig.VERSION_NAME
            pripravit()
        }

        override fun after() = stub.close()
    }).around(compose)

    /** Signed in with an ABRA user, unless a test says otherwise. */
    open suspend fun pripravit() = prihlasit()

    suspend fun prihlasit(email: String = "jana@example.cz") {
        app.prefs.setToken(stub.vydejToken(email))
        app.prefs.setSignedInAs(email)
        app.prefs.setAbraUser("U01", "Jana Nováková")
    }

    /** Waits until the text shows, then returns its node. */
    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    fun zadny(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()
        }
    }

    /** What the window draws (needs native graphics). */
    fun obrazovka(): Bitmap {
        compose.waitForIdle()
        lateinit var obraz: Bitmap
        compose.runOnUiThread {
            val v = compose.activity.window.decorView
            obraz = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(obraz))
        }
        return obraz
    }

    fun <T> cekej(cim: () -> T?): T {
        var v: T? = null
        compose.waitUntil(10_000) { v = cim(); v != null }
        return v!!
    }
}
