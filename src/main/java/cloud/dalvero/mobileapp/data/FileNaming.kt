/*
 * Builds photo file names from a document number plus a capture timestamp, and month folder names
 * from the timestamp alone. sanitize replaces reserved characters and whitespace with hyphens,
 * collapses runs of hyphens, strips edge hyphens and dots, and caps the length. For example, " FV
 * 2026/0142 " becomes "FV-2026-0142".
 */
package cloud.dalvero.mobileapp.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pojmenování souborů fotek podle čísla dokladu:
 * FV-2026-0142 → "FV-2026-0142_20260713_101730.jpg".
 */
object FileNaming {

    private const val STAMP = "yyyyMMdd_HHmmss"

    /** Bezpečný základ jména souboru (max. 60 znaků). */
    fun sanitize(docNumber: String): String =
        docNumber.trim()
            .replace(Regex("[\\\\/:*?\"<>|#%]"), "-")
            .replace(Regex("\\s+"), "-")
            .replace(Regex("-{2,}"), "-")
            .trim('-', '.')
            .take(60)
            .ifBlank { "bez-dokladu" }

    /** FV-2026-0142_20260713_101730.jpg */
    fun photoName(docNumber: String, takenAt: Long = System.currentTimeMillis()): String {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the time is taken in the device's default time
        // zone.
        val stamp = SimpleDateFormat(STAMP, Locale.US).format(Date(takenAt))
        return "${sanitize(docNumber)}_$stamp.jpg"
    }

    /** Název měsíční složky: 2026-07. */
    fun monthFolder(takenAt: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM", Locale.US).format(Date(takenAt))
}
