package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.serialization.Serializable

/**
 * rotationOffset is a plain Int with no range check, so any value is serialized unchanged.
 */
@Serializable
data class AIPPageRotation(
    val pageId: String,
    val modifIsoDate: String,
    /**
     * The headline that was documented when the data was updated.
     */
    val headline: String,
    val rotationOffset: Int
    //Do not use @Transient!!
)
