/*
 * Adapts Validator.cropMaxXIsValid into a plain (Int?) -> Boolean function object.
 */
package de.zalrarix.aipbrowserde.model.aip

private class CropMaxXIsValidFunction(private val validator: Validator) : (Int?) -> Boolean {
    override fun invoke(v: Int?) = validator.cropMaxXIsValid(v)
}
