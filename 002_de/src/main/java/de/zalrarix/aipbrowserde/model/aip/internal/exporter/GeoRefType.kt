/*
 * Export targets, each naming the image file format its output uses.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

enum class GeoRefType(val imageFormat: String) {
    VfrNav("jpg"),
    SimpleVfr("jpg"),
    EsriWf("png"),
    GeoTiff("tiff"),
    GeoPdf("pdf"),
    MpCoPilot("png"),

    JPEG("jpg"),
    PNG("png"),
    WEBP("webp")

}
