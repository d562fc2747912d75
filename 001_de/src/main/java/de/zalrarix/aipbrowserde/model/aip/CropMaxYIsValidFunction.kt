/*
 * Adapts Validator.cropMaxYIsValid into a plain (Int?) -> Boolean function object.
 */
package de.zalrarix.aipbrowserde.model.aip

private class CropMaxYIsValidFunction(private val validator: Validator) : (Int?) -> Boolean {
    override fun invoke(v: Int?) = validator.cropMaxYIsValid(v)
}
