/*
 * Adapts Validator.pageMaxYIsValid into a plain (Int?) -> Boolean function object.
 */
package de.zalrarix.aipbrowserde.model.aip

private class PageMaxYIsValidFunction(private val validator: Validator) : (Int?) -> Boolean {
    override fun invoke(v: Int?) = validator.pageMaxYIsValid(v)
}
