/*
 * Serializable list of Rada items; total is its own field, not computed from items.size.
 */
package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RadyResponse(
    val items: List<Rada> = emptyList(),
    val total: Int = 0,
)
