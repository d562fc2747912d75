package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

/**
 * Being sealed, implementations like GeoRectangle serialize polymorphically by serial name.
 */
@Serializable
sealed interface GeoShape
