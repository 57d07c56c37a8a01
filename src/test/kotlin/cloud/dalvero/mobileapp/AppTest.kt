/*
 * AppTest is the base for UI tests that launch MainActivity under Robolectric in Czech. A rule
 * chain runs before the activity: WorkManager runs synchronously, the data store is cleared, prefs
 * point at the StubServer, and each test's pripravit runs. After the activity, the chain closes
 * the server and stops CameraX if a test used it. The helpers wait on Compose text, fake a back
 * camera, queue photo rows with files, read rows back and capture the window.
 */
package cloud.dalvero.mobileapp

import android.Manifest
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import org.robolectric.shadows.StreamConfigurationMapBuilder
import android.graphics.Canvas
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cloud.dalvero.mobileapp.data.FileNaming
import cloud.dalvero.mobileapp.data.dataStore
import cloud.dalvero.mobileapp.data.db.PhotoQueueItem
import java.io.File
import java.time.Duration
import java.util.concurrent.Future
import kotlinx.coroutines.flow.first
import cloud.dalvero.mobileapp.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

/** MainActivity against the stand-in server; [pripravit] sets the stored state before the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "cs")
abstract class AppTest {
    /**
     * Each test instance gets its own server, which is closed in after().
     */
    val stub = StubServer()
    /**
     * The application is read on every access instead of being cached.
     */
    val app: MobileApp get() = ApplicationProvider.getApplicationContext()
    /**
     * The activity rule is wrapped by the ExternalResource below, so it launches only after the
     * stored state is prepared.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Because the ExternalResource is the outer rule, before() runs before onCreate reads the
     * prefs, and after() runs once the activity is finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            // With SynchronousExecutor, WorkManager runs enqueued work right away instead of on
            // its own background threads.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
            // All stored prefs are cleared, so nothing from an earlier test carries over.
            app.dataStore.edit { it.clear() }
            // The API base URL points at the server started for this test.
            app.prefs.setBaseUrl(stub.api)
            // no update offer unless a test asks for one
            stub.verze = BuildConfig.VERSION_NAME
            // Runs last, so a subclass's stored state sits on top of the defaults above.
            pripravit()
        }

        override fun after() {
            stub.close()
            // CameraX is one per process: its start is let finish, then it is shut down for the next test's app
            if (kameraPouzita) {
                dobehni(ProcessCameraProvider.getInstance(app))
                dobehni(ProcessCameraProvider.shutdown())
            }
        }
    }).around(compose)

    /**
     * The main looper is advanced in 50 ms steps until the future completes or 10 s pass, because
     * CameraX completes its futures on main-thread callbacks. A timeout ends quietly without an
     * error.
     */
    private fun dobehni(f: Future<*>) {
        val konec = System.currentTimeMillis() + 10_000
        while (!f.isDone && System.currentTimeMillis() < konec) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Signed in with an ABRA user, unless a test says otherwise. */
    open suspend fun pripravit() = prihlasit()

    /**
     * The token is issued by the StubServer for this email, so the server accepts it. An ABRA user
     * is stored too, as screens past onboarding need one.
     */
    suspend fun prihlasit(email: String = "jana@example.cz") {
        app.prefs.setToken(stub.vydejToken(email))
        app.prefs.setSignedInAs(email)
        app.prefs.setAbraUser("U01", "Jana Nováková")
    }

    /** Waits until the text shows, then returns its node. */
    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // waitUntil throws once 10 s pass without the text appearing, which fails the test.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        // When several nodes match, the first one is returned.
        return compose.onAllNodesWithText(text, substring)[0]
    }

    /**
     * Waits up to 10 s for no node with this text to remain.
     */
    fun zadny(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()
        }
    }

    /** The camera permission granted and a back camera (that gives no frames). */
    private var kameraPouzita = false

    /**
     * The flag makes after() shut CameraX down for this test.
     */
    fun kamera() {
        kameraPouzita = true
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val vlastnosti = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(vlastnosti).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(vlastnosti).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        // These characteristics describe one back-facing camera with a full hardware level.
        shadowOf(vlastnosti).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        // private, YUV and JPEG streams at a size below the display's
        val mapa = StreamConfigurationMapBuilder.newBuilder()
        for (format in 0x21..0x23) mapa.addOutputSize(format, Size(320, 240))
        shadowOf(vlastnosti).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, mapa.build())
        // The characteristics are registered under camera id "0" with the shadowed CameraManager.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", vlastnosti)
    }

    /** A shot queued as CaptureScreen queues it: a file in photoDir() named by FileNaming, and its row. */
    fun fotka(dokladId: String, cislo: String, porizeno: Long = System.currentTimeMillis()): PhotoQueueItem = runBlocking {
        // The file's content is the number's bytes, so a test can compare them with the bytes the
        // server received.
        val soubor = File(app.photoDir(), FileNaming.photoName(cislo, porizeno)).apply { writeBytes(cislo.toByteArray()) }
        val item = PhotoQueueItem(
            dokladId = dokladId, dokladCislo = cislo, filePath = soubor.absolutePath, createdAt = porizeno,
            abraUserId = "U01", abraUserName = "Jana Nováková",
        )
        // insert returns the generated row id, which is copied into the returned item.
        item.copy(id = app.db.photoQueue().insert(item))
    }

    /**
     * Takes the first emission of the full queue, so a deleted row gives null.
     */
    fun radek(id: Long): PhotoQueueItem? = runBlocking { app.db.photoQueue().observeAll().first().firstOrNull { it.id == id } }

    /** What the window draws (needs native graphics). */
    fun obrazovka(): Bitmap {
        // Waiting for idle first makes the bitmap show the settled screen.
        compose.waitForIdle()
        lateinit var obraz: Bitmap
        // The decor view is drawn on the UI thread into an ARGB_8888 bitmap of the same size.
        compose.runOnUiThread {
            val v = compose.activity.window.decorView
            obraz = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(obraz))
        }
        return obraz
    }

    /**
     * Polls cim for up to 10 s until it gives a non-null value. waitUntil returns only after that
     * has happened, so v!! holds the value found.
     */
    fun <T> cekej(cim: () -> T?): T {
        var v: T? = null
        compose.waitUntil(10_000) { v = cim(); v != null }
        return v!!
    }
}
