/*
 * Single-method callback, implementable by a lambda, receiving an id and its image as a ByteArray.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

fun interface InsertOrReplaceThumbnailImage {
        operator fun invoke(id: String, image: ByteArray)
    }
