/*
 * Shows a full-screen CameraX back-camera preview and, on each shutter tap, saves a JPEG into
 * app.photoDir() under a name that does not collide with an existing file. After each save it
 * inserts a PhotoQueueItem for the current doklad and calls app.scheduleUpload. The preview and
 * the shutter share one remembered ImageCapture, which the view factory binds to the lifecycle. A
 * busy flag lets only one capture run at a time. Each save increments ulozeno, which re-queries
 * the doklad's photo count, switches Cancel to Done and briefly shows a check mark.
 */
package cloud.dalvero.mobileapp.ui.screens

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.R
import cloud.dalvero.mobileapp.data.FileNaming
import cloud.dalvero.mobileapp.data.db.PhotoQueueItem
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Kamera pro focení dokladu: náhled přes celou obrazovku, nahoře číslo dokladu a stav fronty,
 * dole poznámka a velké kulaté tlačítko spouště. Uložení fotky potvrdí jen fajfka.
 */
@Composable
fun CaptureScreen(
    app: MobileApp,
    dokladId: String,
    dokladCislo: String,
    onDone: () -> Unit,
) = WithCameraPermission {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // The note is read when the save callback runs and trimmed before it is stored, so later
    // photos keep whatever text is still in the field.
    val poznamka = remember { mutableStateOf("") }
    // Counts photos saved since this screen was composed. It is a key of the effect below, so each
    // increment re-queries the count for this doklad.
    val ulozeno = remember { mutableIntStateOf(0) }
    // Set on tap and cleared in both capture callbacks. Taps that arrive while a capture is in
    // flight return early.
    val busy = remember { mutableStateOf(false) }
    val chyba = remember { mutableStateOf<String?>(null) }
    // The call takes no doklad id. The value starts at 0 until the flow first emits.
    val fronta by app.db.photoQueue().observePendingCount().collectAsState(0)
    // Both user values start as null. At insert time orEmpty turns a null that has not yet been
    // replaced into an empty string.
    val userId by app.prefs.abraUserId.collectAsState(null)
    val userName by app.prefs.abraUserName.collectAsState(null)
    val hotovo = remember { mutableStateOf(false) }
    // A null value hides the count line in the header.
    val vAbre = remember { mutableStateOf<Int?>(null) }

    // Po každé uložené fotce se počet znovu načte.
    LaunchedEffect(dokladId, ulozeno.value) {
        // The count comes from the queue DAO for this dokladId.
        val n = app.db.photoQueue().fotekTotoDokladu(dokladId)
        // Only a positive count is shown, raised by one: n = 3 gives 4, while n = 0 gives null and
        // the line stays hidden.
        vAbre.value = (n + 1).takeIf { n > 0 }
    }
    val haptic = LocalHapticFeedback.current
    // Fajfka po uložení zmizí sama po chvíli.
    LaunchedEffect(hotovo.value) {
        // The effect is keyed on the flag. A second save while the check is still visible leaves
        // the key unchanged, so the timer from the first save keeps running.
        if (hotovo.value) {
            delay(1600)
            hotovo.value = false
        }
    }

    // Remembered so that the instance bound to the camera in the view factory is the same one the
    // shutter button calls takePicture on.
    val imageCapture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs when the view is created. The camera is bound asynchronously once the
        // provider future completes.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val preview = PreviewView(ctx).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                }
                val providerFuture = ProcessCameraProvider.getInstance(ctx)
                providerFuture.addListener({
                    // The listener runs only after the future has completed, so get() returns
                    // without waiting.
                    val provider = providerFuture.get()
                    val use = Preview.Builder().build().apply {
                        setSurfaceProvider(preview.surfaceProvider)
                    }
                    // Clears any previous binding before binding preview and capture. Binding to
                    // the lifecycle owner ties camera start and stop to it.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycle,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        use,
                        imageCapture,
                    )
                }, ContextCompat.getMainExecutor(ctx))
                preview
            },
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(16.dp),
        ) {
            // A blank doklad number falls back to a string resource.
            Text(
                dokladCislo.ifBlank { stringResource(R.string.foto_bez_dokladu) },
                color = Color.White, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            vAbre.value?.let { n ->
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.foto_v_abre, n), color = Color(0xFFB8C4D4),
                    style = MaterialTheme.typography.bodySmall)
            }
            // Kolik fotek je uloženo a kolik z nich ještě čeká na odeslání.
            if (ulozeno.value > 0) {
                Spacer(Modifier.height(4.dp))
                // Amber text with the pending count while fronta is above zero, otherwise green
                // text with only the saved count.
                Text(
                    if (fronta > 0)
                        stringResource(R.string.foto_stav_ceka, ulozeno.value, fronta)
                    else stringResource(R.string.foto_stav_odeslano, ulozeno.value),
                    color = Color(if (fronta > 0) 0xFFE8C468 else 0xFF7BD88F),
                    style = MaterialTheme.typography.bodySmall)
            }
            // Holds the message from the last failed capture. It is cleared at the start of every
            // new capture.
            chyba.value?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
        }

        // Fajfka přes celý záběr po uložení – rychlá odezva bez blokujícího dialogu.
        if (hotovo.value) {
            // Visible while hotovo is true, which lasts 1600 ms after a save.
            Box(
                Modifier.align(Alignment.Center)
                    .background(Color(0xE6127A2E), CircleShape)
                    .padding(28.dp),
            ) {
                Icon(Icons.Filled.Check, null, tint = Color.White, modifier = Modifier.size(56.dp))
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.6f))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label changes with whether a doklad number is present. No check on the note's
            // content is made before capture.
            OutlinedTextField(
                value = poznamka.value,
                onValueChange = { poznamka.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(
                    if (dokladCislo.isBlank()) R.string.foto_poznamka_label
                    else R.string.foto_poznamka_povinna)) },
            )
            Spacer(Modifier.height(12.dp))

            // Jediné velké jednoruční tlačítko uprostřed dole.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Guards against a second tap, clears the old error, builds the target file, then
                // starts the capture with its callbacks on the main thread.
                FloatingActionButton(
                    onClick = {
                        if (busy.value) return@FloatingActionButton
                        busy.value = true
                        chyba.value = null

                        // Při shodném názvu (stejný okamžik) se přidá pořadové číslo.
                        val takenAt = System.currentTimeMillis()
                        var file = File(app.photoDir(), FileNaming.photoName(dokladCislo, takenAt))
                        var poradi = 1
                        while (file.exists()) {
                            // The retry name strips ".jpg" and appends an index. If "X.jpg"
                            // exists, "X_1.jpg" is tried next, then "X_2.jpg". If photoName did
                            // not end in ".jpg", the suffix is appended to the whole name.
                            file = File(
                                app.photoDir(),
                                FileNaming.photoName(dokladCislo, takenAt)
                                    .removeSuffix(".jpg") + "_" + poradi + ".jpg",
                            )
                            // Each retry checks the next index until a free name is found.
                            poradi++
                        }
                        val opts = ImageCapture.OutputFileOptions.Builder(file).build()
                        imageCapture.takePicture(
                            opts, ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                // Runs on the main executor. The queue insert suspends, so it is
                                // launched in the composition's coroutine scope.
                                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                    scope.launch {
                                        // The row records the final file path and the timestamp
                                        // taken before naming, so a suffixed file still carries
                                        // the tap time.
                                        app.db.photoQueue().insert(
                                            PhotoQueueItem(
                                                dokladId = dokladId, dokladCislo = dokladCislo,
                                                filePath = file.absolutePath, createdAt = takenAt,
                                                note = poznamka.value.trim(),
                                                abraUserId = userId.orEmpty(), abraUserName = userName.orEmpty(),
                                            ),
                                        )
                                        // Odeslání řeší fronta na pozadí.
                                        app.scheduleUpload(false)
                                        // busy is cleared only after the row is inserted and the
                                        // upload is scheduled, so the next tap cannot start before
                                        // this photo is queued.
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        busy.value = false
                                        // The increment re-runs the count query, shows the status
                                        // line and swaps Cancel for Done. Setting hotovo starts
                                        // the check-mark timer.
                                        ulozeno.value += 1
                                        hotovo.value = true
                                    }
                                }

                                // No queue row is written on failure. The exception message is
                                // shown, or a generic string if the message is null.
                                override fun onError(e: ImageCaptureException) {
                                    busy.value = false
                                    chyba.value = e.message
                                        ?: context.getString(R.string.foto_chyba)
                                }
                            },
                        )
                    },
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                ) {
                    Icon(
                        Icons.Filled.PhotoCamera,
                        null,
                        modifier = Modifier.size(32.dp),
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // Both buttons call the same onDone; only their style and label depend on whether a
            // photo was saved.
            if (ulozeno.value > 0) {
                // Po fotce jednoklik „Hotovo” a zpátky.
                Button(onClick = onDone) {
                    Text(stringResource(R.string.foto_hotovo))
                }
            } else {
                // Před první fotkou jen zrušení.
                TextButton(onClick = onDone) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
    }
}
