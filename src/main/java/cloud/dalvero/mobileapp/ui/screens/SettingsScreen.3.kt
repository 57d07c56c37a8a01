package cloud.dalvero.mobileapp.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.BuildConfig
import cloud.dalvero.mobileapp.MobileApp
import cloud.dalvero.mobileapp.R
import kotlinx.coroutines.launch

// Dialog for sending a problem report.
@Composable
private fun DialogHlaseni(
    app: MobileApp,
    jmeno: String,
    onZavrit: () -> Unit,
    onHotovo: (String) -> Unit,
) {
    // Send stays disabled until the description has non-whitespace text.
    var popis by remember { mutableStateOf("") }
    var odesila by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Built once per composition from Build fields; the same string is shown to the user below the
    // text field and sent with the report, so what they see is what is submitted.
    val zarizeni = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"

    // Outside taps and back presses are ignored while sending, so the report cannot be abandoned
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!odesila) onZavrit() },
        title = { Text(stringResource(R.string.hlaseni_chyby)) },
        text = {
            Column {
                OutlinedTextField(
                    value = popis,
                    onValueChange = { popis = it },
                    label = { Text(stringResource(R.string.hlaseni_placeholder)) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.hlaseni_kontext, zarizeni),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = popis.isNotBlank() && !odesila,
                onClick = {
                    odesila = true
                    scope.launch {
                        // The call runs in the dialog's remembered scope, so leaving composition
                        // cancels it; on success odesila stays true, keeping both buttons and
                        // dismissal locked until onHotovo closes the dialog.
                        app.bmrc.odesliHlaseni(
                            popis = popis,
                            kontext = "Sekce: $jmeno",
                            verzeApp = BuildConfig.VERSION_NAME,
                            zarizeni = zarizeni,
                        )
                            .onSuccess { onHotovo("Hlášení odesláno – díky.") }
                            .onFailure { chyba ->
                                odesila = false
                                // On failure odesila is reset so the user can edit and retry; the
                                // raw exception message is shown to the user and may be null,
                                // which prints as "null".
                                onHotovo("Nepodařilo se odeslat: ${chyba.message}")
                            }
                    }
                },
            ) { Text(stringResource(R.string.hlaseni_send)) }
        },
        dismissButton = {
            TextButton(onClick = onZavrit, enabled = !odesila) { Text(stringResource(R.string.zrusit)) }
        },
    )
}
