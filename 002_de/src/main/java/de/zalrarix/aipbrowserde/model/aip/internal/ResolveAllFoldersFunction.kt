/*
 * Wraps AIPImporter.resolveAllFolders as a six-argument function value. A string, the callbacks
 * that store folders, pages and references, an optional import progress and a boolean pass through
 * unchanged, and the importer's string result is returned.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ImportProgress
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceFolder
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplacePage
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceReference

internal class ResolveAllFoldersFunction(
    private val receiver: AIPImporter
) : Function6<String, InsertOrReplaceFolder, InsertOrReplacePage, InsertOrReplaceReference, ImportProgress?, Boolean, String> {
    override fun invoke(p1: String, p2: InsertOrReplaceFolder, p3: InsertOrReplacePage, p4: InsertOrReplaceReference, p5: ImportProgress?, p6: Boolean) = receiver.resolveAllFolders(p1, p2, p3, p4, p5, p6)
}
