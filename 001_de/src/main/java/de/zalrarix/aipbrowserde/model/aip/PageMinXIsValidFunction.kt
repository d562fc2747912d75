/*
 * Adapts Validator.pageMinXIsValid into a plain (Int?) -> Boolean function object.
 */
package de.zalrarix.aipbrowserde.model.aip

private class PageMinXIsValidFunction(private val validator: Validator) : (Int?) -> Boolean {
    override fun invoke(v: Int?) = validator.pageMinXIsValid(v)
}
