/*
 * Renders one document as a full-width padded row: a left column holds the number in semibold and,
 * only when the description is not blank, the description in a smaller muted style. To the right,
 * the photo count with a camera emoji appears only when the count is positive, so zero shows
 * nothing. The column's weight of 1f fills the leftover width and pushes that count to the row's
 * end.
 */
package cloud.dalvero.mobileapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.dalvero.mobileapp.data.api.Doklad

/**
 * The ColumnScope receiver means this can only be called inside a Column's content.
 */
@Composable
public fun ColumnScope.DokladyCardContent(doklad: Doklad): Unit = Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
    modifier = Modifier.fillMaxWidth().padding(16.dp),
    content = { Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier = Modifier.weight(1f),
    content = { Text(
        text = doklad.cislo,
        fontWeight = FontWeight.SemiBold,
    ); if (doklad.popis.isNotBlank()) { Text(
        text = doklad.popis,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    ) } },
    ); if (doklad.pocetFotek > 0) { Text(
        text = "${doklad.pocetFotek} 📷",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    ) } },
)
