package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ImportProgress

internal class ImportProgressAdapter(
    private val progress: CountingProgress,
    private val language: AIPLang
) : ImportProgress {
    override fun invoke(p1: Int, p2: String, p3: String) = AIPModelImpl.doResetAIPCoreModelFromOriginImportProgress(progress, language, p1, p2, p3)

    // All adapters delegate to the same unbound function, so they compare equal regardless of captured state.
    override fun equals(other: Any?) = other is ImportProgressAdapter

    /**
     * Uses the class hash so all instances, which equals treats as equal, also share one hash
     * code.
     */
    override fun hashCode() = javaClass.hashCode()
}
