/*
 * Immutable page record holding dates, a checksum, inverse scale, rotation offset, image size and
 * a crop box given by its min and max corners.
 */
package de.zalrarix.aipbrowserde

data class AIPPageGeoInfo(
    val id: String,
    val name: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val checksumAlgorithm: String,
    val checksumHexValue: String,
    val invScale: Long,
    val rotationOffset: Long,
    val pageImgWidth: Long,
    val pageImgHeight: Long,
    val cropMinX: Long,
    val cropMinY: Long,
    val cropMaxX: Long,
    val cropMaxY: Long,
)
