/*
 * Serializable enum of the two trip kit kinds, encoded by constant name.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import kotlinx.serialization.Serializable

@Serializable
enum class TripKitType {
    NATIVE,
    FFCP
}
