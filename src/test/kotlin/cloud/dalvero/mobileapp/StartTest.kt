package cloud.dalvero.mobileapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun signedInOpensOnDoklady() {
        text("Hledat doklad").assertIsDisplayed()
        text("FV-0142/2026")
        text("Fotky").performClick()
        text("Fotky vozů")
        text("Fronta").performClick()
        text("Žádné fotografie čekající na nahrání")
        text("Nastavení").performClick()
        text("Sledované řady")
    }
}
