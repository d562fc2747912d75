// A plain stand-in for the maker's de.zalrarix.core.pdf.pdfkit.PDFPageRendererFactoryPDFKitImpl (the macOS PDFKit
// renderer): hands on to the PDFBox renderer.
package de.zalrarix.core.pdf.pdfkit

import de.zalrarix.core.pdf.PDFPageRendererFactory
import de.zalrarix.core.pdf.pdfbox.PDFPageRendererFactoryPDFBoxImpl

class PDFPageRendererFactoryPDFKitImpl : PDFPageRendererFactory by PDFPageRendererFactoryPDFBoxImpl()
