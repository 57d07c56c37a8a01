package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

/** Odpověď na nahrání - vrátí identifikátor nahrání. */
@Serializable
data class UploadResponse(
    val id: String,
    // Chybějící pole nahradí výchozí hodnota.
    val status: String = "",
)
