package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

/**
 * Záznam změn jedné verze aplikace.
 */
@Serializable
data class ZmenaVerze(
    val verze: String = "",
    val datum: String = "",
    val body: List<String> = emptyList()
)
