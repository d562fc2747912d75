/*
 * Minimizes an objective over integer vectors, with each coordinate kept inside its own bounds, by
 * searching one coordinate at a time. lineSearch evaluates every value within delta of the current
 * coordinate and writes the best one back into the caller's parameters array. If that best value
 * lies at the edge of the window, it recentres the window there and searches again. minimize
 * repeats full sweeps over all indices until a sweep ends with the same value as the one before.
 * The array is changed in place, so after the call it holds the point that was found.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

typealias ObjectiveFunction = suspend (IntArray) -> Double

class DiscreteMinimizer(
    private val lowerBounds: IntArray,
    private val upperBounds: IntArray,
    private val objectiveFunction: ObjectiveFunction
) {

    init {
        // Each coordinate needs one lower and one upper bound.
        if (lowerBounds.size != upperBounds.size) throw IllegalArgumentException("Lower and upper bounds size must be equal.")
    }

    private suspend fun lineSearch(
        parameters: IntArray,
        searchIndex: Int,
        delta: Int
    ): Double {
        val startParam = parameters[searchIndex]
        // These start as sentinels that the first in-bounds candidate replaces.
        var minParam = Int.MAX_VALUE
        var minValue = Double.MAX_VALUE

        for (i in -delta..delta) {
            val newParam = startParam + i
            if (lowerBounds[searchIndex] <= newParam && newParam <= upperBounds[searchIndex]) {
                // The candidate is written into the shared array so the objective sees the full
                // vector with only this coordinate changed.
                parameters[searchIndex] = newParam
                val value = objectiveFunction(parameters)

                // A strict comparison keeps the earliest tie, so with start 5 and delta 1, equal
                // values at 4 and 6 keep 4.
                if (value < minValue) {
                    minParam = parameters[searchIndex]
                    minValue = value
                }
            }
        }


        parameters[searchIndex] = minParam
        // A minimum at the edge of the search window continues the search further in that direction.
        return if (minParam == startParam - delta && lowerBounds[searchIndex] <= minParam) {
            // With delta 2 and start 10, a minimum at 8 recentres the search on 8, covering 6 to
            // 10.
            parameters[searchIndex] = startParam - delta
            lineSearch(parameters, searchIndex, delta)
        } else {
            // This is the upward counterpart of the edge recentring above.
            if (minParam == startParam + delta && minParam <= upperBounds[searchIndex]) {
                parameters[searchIndex] = startParam + delta
                lineSearch(parameters, searchIndex, delta)
            } else {
                minValue
            }
        }
    }

    suspend fun minimize(
        parameters: IntArray,
        delta: Int
    ): Double {
        if (parameters.size != lowerBounds.size) throw IllegalArgumentException("Lower and upper bounds size must be equal.")
        require(delta > 0)

        var minValue = Double.MAX_VALUE

        var prevMinValue: Double

        // Repeat the line searches over all parameters until the minimum no longer changes.
        do {
            prevMinValue = minValue
            for (i in parameters.indices) {
                // Each search starts from the coordinates already improved earlier in the same
                // sweep.
                minValue = lineSearch(parameters, i, delta)
            }
        } while (prevMinValue != minValue)
        return minValue
    }
}
