/*
 * Holds an AIPImporter and exposes its resolvePage as a function of a String, a page callback and
 * an Int.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplacePage
import kotlin.jvm.functions.Function3

// Bound reference to AIPImporter.resolvePage.
internal class AIPModelImplResolvePage1(private val receiver: AIPImporter):
    Function3<String,InsertOrReplacePage,Int,Unit> {
    override fun invoke(p0: String, p1: InsertOrReplacePage, p2: Int) {
        // The arguments pass through in order, and the result is Unit.
        receiver.resolvePage(p0, p1, p2)
    }
}
