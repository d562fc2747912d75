package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.serialization.Serializable

/**
 * Geo-info of one page (written from its callers, e.g. AIPDBManager.asAIPPageGeoReference): the page it belongs to,
 * the page image it was made for and the crop rectangle in page image pixels.
 */
@Serializable
data class GeoInfo(
    val permPageId: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val checksumAlgorithm: String,
    val checksumHexValue: String,
    val invScale: Int,
    val rotationOffset: Int,
    val pageImgWidth: Int,
    val pageImgHeight: Int,
    val cropMinX: Int,
    val cropMinY: Int,
    val cropMaxX: Int,
    val cropMaxY: Int
)
