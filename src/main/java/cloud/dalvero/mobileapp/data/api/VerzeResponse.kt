package cloud.dalvero.mobileapp.data.api

import kotlinx.serialization.Serializable

/** Informace o verzi.
 *
 *  Všechna pole mají výchozí hodnotu - chybějící klíč se nahradí výchozí
 *  hodnotou místo deserializační chyby. */
@Serializable
data class VerzeResponse(
    val aktualni: String = "",
    val datum: String = "",
    val jeNovejsi: Boolean = false,
    val odkaz: String = "",
    val zmeny: List<ZmenaVerze> = emptyList(),
)
