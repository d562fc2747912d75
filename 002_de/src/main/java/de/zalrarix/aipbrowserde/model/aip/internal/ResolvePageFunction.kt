/*
 * Wraps AIPImporter.resolvePage as a three-argument function value, forwarding a string, a
 * page-storing callback and an integer unchanged.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplacePage

internal class ResolvePageFunction(
    private val receiver: AIPImporter
) : Function3<String, InsertOrReplacePage, Int, Unit> {
    override fun invoke(p1: String, p2: InsertOrReplacePage, p3: Int) = receiver.resolvePage(p1, p2, p3)
}
