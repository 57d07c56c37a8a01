package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

/** Uživatel ABRA Flexi, pod kterým se fotky zapisují. */
@Serializable
data class AbraUser(
    val id: String,
    val jmeno: String = "",
)
