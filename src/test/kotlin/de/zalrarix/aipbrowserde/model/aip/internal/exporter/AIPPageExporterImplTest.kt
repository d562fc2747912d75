/*
 * Checks that AIPPageExporterImpl writes a JPEG page back as JPEG. It names the file from the
 * given base name plus .jpg, turns the image by the given rotation and adds one message to the
 * list passed in.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals

class AIPPageExporterImplTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a page stored as JPEG is written turned by its rotation as JPEG`() {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val messages = mutableListOf<AIPModelMessage>()
        val path = AIPPageExporterImpl(4096.0, 4096.0).exportPageImage("EDWB_Visual", Path(dir.path), jpeg, 90, messages)
        assertEquals("EDWB_Visual.jpg", path.name)
        // The format is read from the file's bytes, not from its name.
        val file = File(path.toString())
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(file)).next().formatName.uppercase())
        val image = ImageIO.read(file)
        // A rotation of 90 swaps 400 x 300 to 300 x 400.
        assertEquals(listOf(300, 400), listOf(image.width, image.height))
        assertEquals(1, messages.size)
    }
}
