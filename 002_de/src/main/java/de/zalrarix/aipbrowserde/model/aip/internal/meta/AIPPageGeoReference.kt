/*
 * Carries a page's geo-reference, its name, GeoInfo and a persistent list of reference points, as
 * a kotlinx-serializable value.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.GeoRefPointPersistentListSerializer
import kotlinx.collections.immutable.PersistentList
import kotlinx.serialization.Serializable

/**
 * refPoints names its own list serializer, since kotlinx.serialization has no built-in serializer
 * for PersistentList.
 */
@Serializable
data class AIPPageGeoReference(
    val name: String,
    val info: GeoInfo,
    @Serializable(
        with = GeoRefPointPersistentListSerializer::class
    )
    val refPoints: PersistentList<GeoRefPoint>
    //Do not use @Transient!!
)
