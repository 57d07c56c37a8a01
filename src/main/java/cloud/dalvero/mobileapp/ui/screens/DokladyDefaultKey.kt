package cloud.dalvero.mobileapp.ui.screens

import cloud.dalvero.mobileapp.data.api.Doklad

// Default content type for list items: none.
private object DokladyDefaultKey : (Doklad) -> Any? {
    /**
     * Returning null puts every item under the same content type, so any row can reuse any other's
     * composition.
     */
    override fun invoke(it: Doklad): Any? = null
}
