package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.serialization.Serializable

/**
 * The auxiliary model metadata file (written from its callers): page geo-infos, page rotations and aerodrome
 * locations. A v1-compatible file carries no rotations and locations (null).
 */
@Serializable
data class AuxModelMetadata(
    val version: String,
    val pageGeoInfos: List<AIPPageGeoReference>,
    val pageRotations: List<AIPPageRotation>? = null,
    val aerodromeLocations: List<AerodromeLocation>? = null
)
