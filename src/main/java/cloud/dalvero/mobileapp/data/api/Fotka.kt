package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

/**
 * Fotka vozu na serveru; dokladCislo je doklad, ke kterému už je přiřazená.
 */
@Serializable
data class Fotka(
    val id: String,
    val url: String = "",
    val rz: String = "",
    val vin: String = "",
    val zakazka: String = "",
    val datum: String = "",
    val dokladCislo: String? = null,
)
