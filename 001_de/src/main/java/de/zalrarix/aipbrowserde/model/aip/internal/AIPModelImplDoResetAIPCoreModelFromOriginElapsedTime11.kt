/*
 * Adapts AIPImporter.resolveAllFolders to a six-argument Kotlin function value, so the held
 * importer can be passed wherever that function shape is expected.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ImportProgress
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceFolder
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplacePage
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceReference
import kotlin.jvm.functions.Function6

// Bound reference to AIPImporter.resolveAllFolders.
internal class AIPModelImplDoResetAIPCoreModelFromOriginElapsedTime11(private val receiver: AIPImporter):
    Function6<String,InsertOrReplaceFolder,InsertOrReplacePage,InsertOrReplaceReference,ImportProgress?,Boolean,String> {
    /**
     * Passes every argument in the same order with no checks. The nullable progress p4 is passed
     * on as is, and the importer's String result is returned.
     */
    override fun invoke(p0: String, p1: InsertOrReplaceFolder, p2: InsertOrReplacePage, p3: InsertOrReplaceReference, p4: ImportProgress?, p5: Boolean): String =
        receiver.resolveAllFolders(p0, p1, p2, p3, p4, p5)
}
