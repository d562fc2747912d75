package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.core.images.getMetadata
import de.zalrarix.core.pdf.PDFPageRendererFactory
import de.zalrarix.core.pdf.pdfbox.PDFPageRendererFactoryPDFBoxImpl
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals

class PageImageProviderImplTest {
    @Test
    fun `a PDF page is rendered to a PNG that fits the box`() = runBlocking {
        startKoin { modules(module { single<PDFPageRendererFactory> { PDFPageRendererFactoryPDFBoxImpl() } }) }
        try {
            val pdf = ByteArrayOutputStream().also { out ->
                PDDocument().use { it.addPage(PDPage(PDRectangle(600f, 300f))); it.save(out) }
            }.toByteArray()
            val png = PageImageProviderImpl(1000.0, 800.0).pageBytesToImgBytes(pdf, "page-1")!!
            val metadata = getMetadata(png)
            assertEquals(1000 to 500, metadata.width to metadata.height)
        } finally {
            stopKoin()
        }
    }
}
