/*
 * Serializable list of Fotka items plus a total; absent fields decode as an empty list and zero.
 */
package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PrilohyResponse(
    val items: List<Fotka> = emptyList(),
    val total: Int = 0,
)
