/*
 * The scan screen wraps a back-camera preview in the permission check, and every frame is fed to a
 * KodAnalyzer on a single background thread. Each new code the analyzer reports is looked up on
 * the server; an exact match is handed to onResult, and anything else sets a message in the
 * overlay while the camera keeps running. The executor is shut down when the composable leaves,
 * and the camera stays bound to the composition's lifecycle owner.
 */
package cloud.dalvero.mobileapp.ui.screens

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.R
import cloud.dalvero.mobileapp.data.api.Doklad
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sken kódu dokladu: náhled kamery, snímky čte [KodAnalyzer]; nalezený doklad jde do onResult,
 * neznámý kód jen ohlásí a skenuje se dál.
 */
@Composable
fun ScanScreen(
    app: MobileApp,
    onBack: () -> Unit,
    onResult: (Doklad) -> Unit,
) = WithCameraPermission {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The overlay message. While it is null no message line is drawn.
    var hlaska by remember { mutableStateOf<String?>(null) }
    // The analyzer is remembered, so recomposition keeps the same instance and its memory of the
    // last code.
    val analyzer = remember {
        KodAnalyzer { kod ->
            // Analyzátor běží mimo hlavní vlákno; výsledek (navigace) patří na hlavní.
            scope.launch(Dispatchers.Main) {
                // The scanned text is the search query over all series (empty set). Because search
                // can also return partial matches, only a result whose number or id equals the
                // code counts.
                app.api.doklady(kod, emptySet())
                    .onSuccess { nalezene ->
                        val doklad = nalezene.firstOrNull { it.cislo == kod || it.id == kod }
                        // When nothing matches, scanning continues. KodAnalyzer does not report
                        // the same code twice in a row, so the message is not raised again on
                        // every frame.
                        if (doklad != null) onResult(doklad)
                        else hlaska = context.getString(R.string.scan_nenalezeno, kod)
                    }
                    .onFailure { hlaska = it.message }
            }
        }
    }

    // A single thread makes analyze calls run one after another, which the analyzer's
    // unsynchronised fields depend on.
    val vlakno = remember { Executors.newSingleThreadExecutor() }
    // Keyed on Unit, so the effect starts once and shuts the executor down only when the screen
    // leaves the composition.
    DisposableEffect(Unit) { onDispose { vlakno.shutdown() } }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val preview = PreviewView(ctx)
                // Analyzátor patří k tomuto náhledu.
                preview.tag = analyzer
                val providerFuture = ProcessCameraProvider.getInstance(ctx)
                providerFuture.addListener({
                    // A failure to get or bind the camera is shown as the overlay message instead
                    // of crashing.
                    runCatching {
                        val provider = providerFuture.get()
                        val nahled = Preview.Builder().build().apply { setSurfaceProvider(preview.surfaceProvider) }
                        // With KEEP_ONLY_LATEST, frames that arrive while one is still being
                        // analysed are dropped, so a slow decode never builds a backlog.
                        val analyza = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                            .apply { setAnalyzer(vlakno, analyzer) }
                        // The camera provider is shared by the whole process, so any earlier
                        // binding is cleared before this preview and analysis are bound.
                        provider.unbindAll()
                        // Binding to the lifecycle owner makes the camera stop and start together
                        // with that lifecycle.
                        provider.bindToLifecycle(lifecycle, CameraSelector.DEFAULT_BACK_CAMERA, nahled, analyza)
                    }.onFailure { hlaska = it.message }
                }, ContextCompat.getMainExecutor(ctx))
                preview
            },
        )
        // A translucent top band holds the title and any message over the preview.
        Column(
            Modifier.align(Alignment.TopCenter).fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f)).padding(16.dp),
        ) {
            Text(stringResource(R.string.scan_title), color = Color.White, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium)
            hlaska?.let { Text(it, color = Color(0xFFE8C468), style = MaterialTheme.typography.bodySmall) }
        }
        // The back button sits at the bottom over the preview.
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
            Text(stringResource(R.string.zpet), color = Color.White)
        }
    }
}

/** Čte kódy ze snímků kamery; stejný kód za sebou ohlásí jen jednou. */
class KodAnalyzer(private val naKod: (String) -> Unit) : ImageAnalysis.Analyzer {
    /**
     * One reader is kept for all frames; decodeWithState reuses its state and reset clears it
     * after each frame.
     */
    private val ctecka = MultiFormatReader()
    /**
     * The last code reported. It changes only on a successful decode, so frames without a code do
     * not clear it.
     */
    private var posledni: String? = null

    /**
     * Only the luminance plane is used. Its buffer is copied out before use closes the ImageProxy,
     * which frees it for the next frame.
     */
    override fun analyze(image: ImageProxy) {
        image.use {
            val jas = it.planes[0]
            val data = ByteArray(jas.buffer.remaining()).also { b -> jas.buffer.get(b) }
            snimek(data, jas.rowStride, it.width, it.height)
        }
    }

    /** Jeden snímek: jasová rovina po řádcích dlouhých [radek] bajtů. */
    fun snimek(data: ByteArray, radek: Int, sirka: Int, vyska: Int) {
        // The row stride is passed as the data width and the visible width as the crop. For
        // example, a stride of 256 with a width of 240 skips 16 padding bytes per row.
        val zdroj = PlanarYUVLuminanceSource(data, radek, vyska, 0, 0, sirka, vyska, false)
        // A ReaderException means this frame has no readable code, and it maps to null.
        val kod = try {
            ctecka.decodeWithState(BinaryBitmap(HybridBinarizer(zdroj))).text
        } catch (e: ReaderException) {
            null
        } finally {
            // The reset runs in finally, so it happens whether decoding succeeded or failed.
            ctecka.reset()
        }
        // A code is reported only when it differs from the previous one. For example, the frames
        // FV-1, FV-1, none, FV-2, FV-1 report FV-1, FV-2, FV-1.
        if (kod != null && kod != posledni) {
            posledni = kod
            naKod(kod)
        }
    }
}
