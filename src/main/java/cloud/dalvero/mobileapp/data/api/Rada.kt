/*
 * Serializable record where only kod is required; nazev and pocet fall back to "" and 0.
 */
package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Rada(
    val kod: String,
    val nazev: String = "",
    val pocet: Int = 0,
)
