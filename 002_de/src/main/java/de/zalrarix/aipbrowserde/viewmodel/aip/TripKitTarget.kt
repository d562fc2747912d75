/*
 * Defines five fixed targets, each pairing an enum constant with a display label.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

enum class TripKitTarget(val displayName: String) {
    ENROUTE("Enroute Flight Navigation"),
    FOREFLIGHT("ForeFlight"),
    VFRNAV("VFRnav"),
    FLYISFUN("FLY is FUN"),
    SKYDEMON("SkyDemon")
}
