/*
 * Maps an index to the non-null key of the document at items[index].
 */
package cloud.dalvero.mobileapp.ui.screens

import cloud.dalvero.mobileapp.data.api.Doklad

private class DokladyItemKey(
    private val key: (Doklad) -> Any,
    private val items: List<Doklad>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
