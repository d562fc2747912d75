package de.zalrarix.aipbrowserde.gui.views.aip

/* Maps an item index to the key of the item at that index.
 */
class IndexedItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>
) :  (Int) -> Any  {
    /**
     * An index outside items throws from List.get before key runs.
     */
    override operator fun invoke(index: Int): Any =
        items[index].let { key(index, it) }

}
