/*
 * Callback contract for reporting progress as an integer counter with a text message.
 */
package de.zalrarix.aipbrowserde.model.aip

interface CountingProgress {
    fun progress(counter: Int, message: String)
}
