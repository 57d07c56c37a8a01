/*
 * AppStart starts the app signed out against the StubServer. It waits for the sign-in screen and
 * the server's 401 text, prints the server address and every text on screen, and saves a PNG of
 * the window to target/start.png.
 */
package cloud.dalvero.mobileapp

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** README's start (not part of `mvn test`): the app from its start against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    /**
     * Nothing is stored, so there is no token. That is why the first screen offers sign-in and
     * shows the server's HTTP 401 error.
     */
    override suspend fun pripravit() {}

    @Test
    fun start() {
        text("Přihlásit se")
        // A substring match, because the rest of the error text comes from the server.
        text("HTTP 401", true)
        println("Server: ${stub.adresa}\nFirst screen:")
        // An empty substring matches every node that has text. Each node's text is printed, or its
        // editable text when it has none.
        compose.onAllNodes(hasText("", true)).fetchSemanticsNodes().forEach {
            println("  " + (it.config.getOrNull(SemanticsProperties.Text) ?: it.config.getOrNull(SemanticsProperties.EditableText)))
        }
        // Drawing the window needs the NATIVE graphics mode set on the class.
        File("target/start.png").outputStream().use { obrazovka().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
