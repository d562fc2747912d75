/*
 * Lists the two image encodings that an image database can use.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

enum class ImageDatabaseFormat { PNG, JPEG }
