/*
 * A single-method callback, so a lambda can implement it; it receives each reference with its
 * path.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPReference

fun interface ReferenceVisitor {
    /**
     * Checks the current reference.
     */
    fun visit(
        reference: AIPReference,
        pathToReference: List<AIPReference>
    ): Boolean
}
