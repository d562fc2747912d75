package de.zalrarix.aipbrowserde.gui.views.aip

/* Maps an item index to its content type, which is always null.
 */
class IndexedItemType<T>(
    private val items: List<T>
) :  (Int) -> Any?  {
    /**
     * Indexing still runs, so an out-of-range index throws rather than returning null.
     */
    override operator fun invoke(index: Int): Any? =
        items[index].let { null }

}
