/*
 * PDFBox float object built from a Double's string form.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import org.apache.pdfbox.cos.COSFloat

internal class COSDouble internal constructor(value: Double) : COSFloat(value.toString())
