/*
 * Lists exactly two variants, VFR and IFR, with no attached data.
 */
package de.zalrarix.aipbrowserde.model.aip

enum class AIPVariant {
    VFR, IFR,
}
