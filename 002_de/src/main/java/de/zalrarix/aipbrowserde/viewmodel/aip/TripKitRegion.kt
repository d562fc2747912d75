/*
 * Defines a grid of fixed rectangles, two columns by three rows. Neighbouring entries share their
 * edge values (10.5, 52.5, 49.8), so together they cover 5.5–15.5 by 47.1–55.2 without gaps.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.model.aip.GeoRectangle

/**
 * Six rectangular regions, each 5 degrees in longitude and 2.7 degrees in latitude.
 */
enum class TripKitRegion(val displayName: String, val area: GeoRectangle) {
    NW("North-West", GeoRectangle(5.5, 52.5, 10.5, 55.2)),
    NE("North-East", GeoRectangle(10.5, 52.5, 15.5, 55.2)),
    MW("Mid-West", GeoRectangle(5.5, 49.8, 10.5, 52.5)),
    ME("Mid-East", GeoRectangle(10.5, 49.8, 15.5, 52.5)),
    SW("South-West", GeoRectangle(5.5, 47.1, 10.5, 49.8)),
    SE("South-East", GeoRectangle(10.5, 47.1, 15.5, 49.8)),
}
