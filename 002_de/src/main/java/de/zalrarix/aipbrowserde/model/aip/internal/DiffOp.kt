package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Constant order fixes ordinal values, so reordering changes ordinal and compareTo results.
 */
internal enum class DiffOp {
    OVERWRITE,
    TRANSPARENT_WHITE,
    SQR_DIFF_RED
}
