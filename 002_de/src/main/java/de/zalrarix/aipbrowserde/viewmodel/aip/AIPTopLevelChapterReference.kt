/*
 * Pairs an AIP reference with an included flag, which is true by default.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.AIPReference

data class AIPTopLevelChapterReference(val aipReference: AIPReference, val included: Boolean = true)
