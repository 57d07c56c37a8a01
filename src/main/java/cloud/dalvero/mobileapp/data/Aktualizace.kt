/*
 * Downloads an APK into the app's private storage and hands it to the system installer.
 * smiInstalovat reports whether this app may request package installs, and povoleniIntent opens
 * the settings screen where the user can allow it for this package. stahni runs the download on
 * the IO dispatcher and reports percent progress through its callback. nabidniInstalaci then
 * exposes the downloaded file through a content URI and launches the installer on it.
 */
package cloud.dalvero.mobileapp.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Samoobsluha aktualizací. Stáhne APK z daného odkazu
 * a nabídne instalaci.
 */
class Aktualizace(private val context: Context) {

    private val http = OkHttpClient()

    fun smiInstalovat(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun povoleniIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    /** Stáhne APK do souborů appky a nahlásí průběh (0–100 %). */
    suspend fun stahni(odkaz: String, prubeh: (Int) -> Unit): Result<File> =
        withContext(Dispatchers.IO) {
            // Any exception thrown inside, including the IOExceptions below, becomes a failed
            // Result instead of propagating to the caller.
            runCatching {
                val adresar = File(context.filesDir, "aktualizace").apply { mkdirs() }
                // The fixed name means each download overwrites the previous one.
                val cil = File(adresar, "BMRC-Foto.apk")
                http.newCall(Request.Builder().url(odkaz).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val telo = resp.body ?: throw IOException("Prázdná odpověď")
                    // This is -1 when the server sends no length, and in that case no progress is
                    // reported.
                    val celkem = telo.contentLength()
                    var staženo = 0L
                    telo.byteStream().use { vstup ->
                        cil.outputStream().use { vystup ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = vstup.read(buffer)
                                // read returns -1 at end of stream.
                                if (n <= 0) break
                                vystup.write(buffer, 0, n)
                                staženo += n
                                if (celkem > 0) {
                                    // Multiplying before dividing keeps integer precision, for
                                    // example 3,000,000 of 12,000,000 bytes gives 25.
                                    prubeh((staženo * 100 / celkem).toInt())
                                }
                            }
                        }
                    }
                }
                cil
            }
        }

    /** Otevře systémový instalátor nad staženým APK. */
    fun nabidniInstalaci(soubor: File) {
        // The authority must match a FileProvider declared with this package name plus ".files",
        // and that provider's paths must cover the aktualizace directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            soubor,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is required when starting an activity from a non-Activity context, and the
            // read grant lets the installer open the private file.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
