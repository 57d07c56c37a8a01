/*
 * Pairs a Doklad list with a total count; missing keys decode as an empty list and zero.
 */
package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DokladyResponse(
    val items: List<Doklad> = emptyList(),
    val total: Int = 0
)
