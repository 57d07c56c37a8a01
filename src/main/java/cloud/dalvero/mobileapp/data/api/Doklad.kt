/*
 * Describes one record that kotlinx.serialization decodes.
 */
package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

/**
 * Only id and cislo are required; any field absent from the input takes the empty, zero or null
 * default below.
 */
@Serializable
data class Doklad(
    val id: String,
    val cislo: String,
    val typ: String = "",
    val popis: String = "",
    val datum: String = "",
    val pocetFotek: Int = 0,
    val zakazka: String? = null,
    val znacka: String? = null,
    val model: String? = null,
    val stav: String? = null,
)
