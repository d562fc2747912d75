/*
 * Round-trips two GeoRefPoint values through GeoRefPointPersistentListSerializer with
 * kotlinx.serialization JSON. It checks that the list is written as a plain JSON array of objects
 * and decodes back into an equal persistent list.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.collections.immutable.persistentListOf
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class GeoRefPointPersistentListSerializerTest {
    private val serializer = GeoRefPointPersistentListSerializer(GeoRefPoint.serializer())

    @Test
    fun `reference points are stored as a plain list and read back`() {
        val points = persistentListOf(GeoRefPoint(8.5, 50.0, 10.0, 20.0), GeoRefPoint(9.0, 49.5, 300.0, 400.0))
        val json = Json.encodeToString(serializer, points)
        // The fields appear in constructor order: longitude, latitude, x, y.
        assertEquals("""[{"longitude":8.5,"latitude":50.0,"x":10.0,"y":20.0},{"longitude":9.0,"latitude":49.5,"x":300.0,"y":400.0}]""", json)
        assertEquals(points, Json.decodeFromString(serializer, json))
    }
}
