package cloud.dalvero.mobileapp.ui.screens

// Default content type for queue list items: every item maps to null.
object QueueItemsContentType : (Any?) -> Nothing? {
    /**
     * A constant null puts every item in one shared content-type group.
     */
    override fun invoke(item: Any?): Nothing? = null
}
