/*
 * Shows camera-dependent UI only while the runtime CAMERA permission is granted.
 * WithCameraPermission remembers the permission state across recompositions and calls the given
 * content only when that state reports a grant. Otherwise it shows a centered title, an
 * explanation and a button that starts the system permission request. A grant updates the
 * remembered state, which triggers recomposition and swaps the prompt for the content.
 */
package cloud.dalvero.mobileapp.ui.screens

import android.Manifest
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import cloud.dalvero.mobileapp.R

/** Po udělení runtime povolení poskytne řízení [content]; jinak zobrazí výzvu. */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun WithCameraPermission(content: @Composable () -> Unit) {
    // The state is observable, so a result from the system dialog recomposes this function without
    // any callback wiring.
    val perm = rememberPermissionState(Manifest.permission.CAMERA)
    if (perm.status.isGranted) {
        content()
    } else {
        CenterBox {
            Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.opravneni_fotak_title),
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.opravneni_fotak_text),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                // This only starts the request. If the user declines, the status stays ungranted,
                // so the prompt remains on screen and the button can be pressed again.
                Button(onClick = { perm.launchPermissionRequest() }) {
                    Text(stringResource(R.string.opravneni_povolit))
                }
            }
        }
    }
}
