/*
 * Holds one page's identifier, effective and modification ISO date strings, headline and rotation
 * offset, plus optional image metadata, in kotlinx-serializable form.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.serialization.Serializable

@Serializable
data class PageMetadata(
	val id: String,
	val effectiveIsoDate: String,
	val modifIsoDate: String,
	val headline: String,
	val rotationOffset: Int,
	val pageImageMetadata: PageImageMetadata? = null
)
