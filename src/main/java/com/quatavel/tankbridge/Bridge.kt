/*
 * Shrinks large JPEG images before use by scaling them to a maximum width and re-encoding them at
 * quality 0.7, and returns the input unchanged whenever that fails or doesn't help.
 */
package com.quatavel.tankbridge

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/** Scales a large JPEG down to at most [maxWidth] wide and re-encodes it; keeps the original when that isn't smaller. */
fun smaller(jpeg: ByteArray, maxWidth: Int = 1280): ByteArray {
    if (jpeg.size < 120_000) return jpeg // Already small enough.
    val image = ImageIO.read(ByteArrayInputStream(jpeg)) ?: return jpeg
    val w = minOf(image.width, maxWidth)
    // Keeps the aspect ratio with integer division, so 4000×3000 becomes 1280×960; narrower images
    // keep their size but are still re-encoded.
    val h = image.height * w / image.width
    // The RGB target drops any alpha channel.
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(image, 0, 0, w, h, null)
    g.dispose()
    val buffer = ByteArrayOutputStream()
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    writer.output = ImageIO.createImageOutputStream(buffer)
    writer.write(null, IIOImage(out, null, null), writer.defaultWriteParam.also {
        it.compressionMode = ImageWriteParam.MODE_EXPLICIT
        it.compressionQuality = 0.7f
    })
    writer.dispose()
    // Re-encoding can grow a file that was already well compressed, so the smaller result is kept.
    return buffer.toByteArray().takeIf { it.size < jpeg.size } ?: jpeg
}
