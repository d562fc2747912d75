/*
 * Encodes a PersistentList of GeoRefPoint exactly as a plain list would be encoded. Encoding turns
 * the value into an ordinary List and hands it to ListSerializer, built on the injected element
 * serializer. Decoding reverses this and copies the result into a persistent list.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.serialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serialize PersistentLists like ArrayList
 */
class GeoRefPointPersistentListSerializer(
    private val dataSerializer: KSerializer<GeoRefPoint>
) : KSerializer<PersistentList<GeoRefPoint>> {
    /**
     * It reports a list-shaped structure, so formats treat the value as an array.
     */
    override val descriptor: SerialDescriptor = PersistentListDescriptor()

    /**
     * Only serialName is overridden. Kind and element descriptors are delegated to the
     * List<GeoRefPoint> descriptor, and serialDescriptor requires the experimental opt-in.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private class PersistentListDescriptor : SerialDescriptor by serialDescriptor<List<GeoRefPoint>>() {
        override val serialName: String = "de.zalrarix.aipbrowserde.model.aip.GeoRefPointPersistentList"
    }

    override fun serialize(encoder: Encoder, value: PersistentList<GeoRefPoint>) {
        val serializer = ListSerializer(dataSerializer)
        // The ordinary list produces output identical to a List<GeoRefPoint>.
        serializer.serialize(encoder, value.toList())
    }

    override fun deserialize(decoder: Decoder): PersistentList<GeoRefPoint> {
        val deserializer = ListSerializer(dataSerializer)
        // An empty encoded array yields an empty persistent list.
        return deserializer.deserialize(decoder).toPersistentList()
    }
}
