/*
 * Adapts Validator.cropMinXIsValid into a plain (Int?) -> Boolean function object.
 */
package de.zalrarix.aipbrowserde.model.aip

private class CropMinXIsValidFunction(private val validator: Validator) : (Int?) -> Boolean {
    override fun invoke(v: Int?) = validator.cropMinXIsValid(v)
}
