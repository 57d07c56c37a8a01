/*
 * Renders one upload-queue entry as a row: a text column with the document number, creation time,
 * a localized state label tinted by state and any last error, followed by a delete button. The
 * button launches work on the caller's scope that removes the photo file and then the queue record
 * from the database.
 */
package cloud.dalvero.mobileapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.R
import cloud.dalvero.mobileapp.data.db.PhotoQueueItem
import cloud.dalvero.mobileapp.data.db.UploadState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.QueueItemContent(
    item: PhotoQueueItem,
    app: MobileApp,
    scope: CoroutineScope,
    format: SimpleDateFormat
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left over by the icon button, which keeps the
        // delete icon at the row's end.
        Column(Modifier.weight(1f)) {
            Text(item.dokladCislo, fontWeight = FontWeight.SemiBold)
            // Date reads createdAt as epoch milliseconds, and the pattern comes from the caller's
            // format.
            Text(
                format.format(Date(item.createdAt)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // This when covers every UploadState value with no else branch, so adding a state
            // needs a new label here.
            val stateText = when (item.state) {
                UploadState.CEKA -> stringResource(R.string.fronta_ceka)
                UploadState.ODESILA -> stringResource(R.string.fronta_odesila)
                UploadState.ODESLANO -> stringResource(R.string.fronta_odeslano)
                UploadState.CHYBA -> stringResource(R.string.fronta_chyba)
            }
            // Only sent and error get their own colors, so waiting and sending both use
            // onSurfaceVariant.
            val stateColor = when (item.state) {
                UploadState.ODESLANO -> MaterialTheme.colorScheme.primary
                UploadState.CHYBA -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                stateText,
                style = MaterialTheme.typography.labelMedium,
                color = stateColor
            )
            // The error line is shown only when lastError is non-null.
            item.lastError?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }
        IconButton(onClick = {
            scope.launch {
                // File.delete returns false instead of throwing when the file is missing, and that
                // result is ignored, so the database row is removed either way.
                File(item.filePath).delete()
                app.db.photoQueue().delete(item.id)
            }
        }) {
            // The localized string is the icon's accessibility description.
            Icon(Icons.Filled.Delete, stringResource(R.string.fronta_smazat))
        }
    }
}
