/*
 * Shows the photo upload queue as a live list. Every row is collected from the queue table's
 * observeAll flow. The top bar button schedules UploadWorker straight away. Each row decodes its
 * file into a thumbnail, hands its details to QueueItemContent, and for CHYBA rows offers a retry
 * that first resets the row to CEKA and then schedules the worker. The coroutine scope and date
 * format are created once for the composition and passed down to every row.
 */
package cloud.dalvero.mobileapp.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.data.db.UploadState
import cloud.dalvero.mobileapp.work.UploadWorker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueScreen(app: MobileApp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the screen on each emission. Its empty initial value means the
    // empty-state text shows until the first query result arrives.
    val queueItems by app.db.photoQueue().observeAll().collectAsState(emptyList())
    // Remembered, so the same formatter instance is reused across recompositions instead of being
    // rebuilt on each one.
    val fmt = rememberDateFormat()

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Fronta fotografií") }, actions = {
                TextButton(onClick = { UploadWorker.enqueue(context) }) { Text("Nahrát teď") }
            })
        },
    ) { padding ->
        if (queueItems.isEmpty()) {
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                CenterBox { Text("Žádné fotografie čekající na nahrání") }
            }
            // Leaves the Scaffold content lambda early, so the LazyColumn is not built while the
            // queue is empty.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each row's remembered state, such as its decoded preview,
            // attached to the right item when rows are added or removed above it.
            items(queueItems, key = { it.id }) { item ->
                val file = File(item.filePath)
                // Keyed on filePath, so the file is decoded once per path rather than on every
                // recomposition. runCatching turns a thrown exception into null, and a null
                // preview simply leaves the placeholder box empty.
                val preview = remember(item.filePath) {
                    runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
                }
                Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                        // The fixed 120 dp box with its surfaceVariant background is drawn even
                        // without a preview, so every row keeps the same layout.
                        Column(modifier = Modifier.size(120.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
                            if (preview != null) {
                                Image(bitmap = preview.asImageBitmap(), contentDescription = null, modifier = Modifier.size(120.dp), contentScale = ContentScale.Crop)
                            }
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // Number, time, state, error and delete; an empty note is hidden
                            // rather than shown as a blank label.
                            QueueItemContent(item, app, scope, fmt)
                            if (item.note.isNotEmpty()) Text("Poznámka: ${item.note}")
                            // Only failed items get a retry button; any other state shows none.
                            if (item.state == UploadState.CHYBA) {
                                TextButton(onClick = {
                                    scope.launch {
                                        // Passes attempts and remoteId through unchanged and null
                                        // as the fourth argument. This write is called before the
                                        // worker is enqueued, within the same coroutine.
                                        app.db.photoQueue().updateState(item.id, UploadState.CEKA, item.attempts, null, item.remoteId)
                                        UploadWorker.enqueue(app)
                                    }
                                }) { Text("Zkusit znovu") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The pattern gives day and month without leading zeros, a four-digit year and 24-hour time, using
 * the device's default locale.
 */
@Composable
private fun rememberDateFormat(): SimpleDateFormat =
    remember { SimpleDateFormat("d. M. yyyy HH:mm", Locale.getDefault()) }
