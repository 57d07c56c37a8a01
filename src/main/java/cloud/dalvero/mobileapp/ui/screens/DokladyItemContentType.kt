/*
 * Turns a per-document content-type function into an index-based one via items[index].
 */
package cloud.dalvero.mobileapp.ui.screens

import cloud.dalvero.mobileapp.data.api.Doklad

private class DokladyItemContentType(
    private val contentType: (Doklad) -> Any?,
    private val items: List<Doklad>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
