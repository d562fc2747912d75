/*
 * Turns a list of features into one GeoJSON FeatureCollection string, building the outer JSON by
 * hand and delegating each geometry to the JTS GeoJsonWriter. The file variant writes that same
 * string to disk.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.jts

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import kotlinx.serialization.json.JsonPrimitive
import org.locationtech.jts.io.geojson.GeoJsonWriter

class GeoJsonFeatureCollectionWriter {

    @Throws(IOException::class)
    fun write(features: List<Feature>, geoJsonFile: File) {
        // PrintWriter(File) creates or truncates the file, and use closes it even when writing
        // throws.
        PrintWriter(geoJsonFile).use {pw ->
            pw.print(write(features))
        }
    }

    fun write(features: List<Feature>): String {
        val sb = StringBuffer()
        val writer = GeoJsonWriter()

        sb.append("{\"type\":\"FeatureCollection\",")
        sb.append("\"features\":[")

        // Counting from 1 puts a comma after every feature but the last: with 3 features, commas
        // follow the first and second only.
        var i = 1
        for(feature in features) {
            sb.append("{ \"type\":\"Feature\",")
            if (feature.id != null) sb.append("\"id\": \"" + feature.id + "\",")
            when (feature.properties) {
                null -> sb.append("\"properties\": null,")
                // A String is taken as ready-made JSON and inserted verbatim.
                is String -> sb.append("\"properties\": " + feature.properties + ",")
                is Map<*, *> -> {
                    // appendProperties converts each value with toString, so a map with non-string
                    // values still renders them as JSON strings.
                    @Suppress("UNCHECKED_CAST") appendProperties(feature.properties as Map<String, String>, sb)
                    sb.append(",")
                }
                else -> throw IllegalArgumentException("Properties must be null, String or Map<String,String>.")
            }
            sb.append("\"geometry\":")
            sb.append(writer.write(feature.geometry))
            sb.append("}")
            if (i++ < features.size) sb.append(",")
        }

        sb.append("]}")

        return sb.toString()
    }

    private fun appendProperties(properties: Map<String, String>, sb: StringBuffer) {
        sb.append("\"properties\": {")

        var i = 1
        for(key in properties.keys) {
            // JsonPrimitive writes each string quoted and escaped as JSON requires.
            sb.append(JsonPrimitive(key).toString() + ":" + JsonPrimitive(properties[key].toString()))
            // Same separator rule as for features: no comma after the last pair.
            if (i++ < properties.size) sb.append(",")
        }

        sb.append("}")
    }
}
