/*
 * Shows the given text as a QR code image by encoding it with ZXing and painting the result into
 * an Android bitmap. QrCodeImage caches that bitmap and passes it to a Compose Image.
 * generateQrBitmap does the encoding and copies the matrix into the bitmap one pixel at a time.
 */
package com.welromex.dbs.tv.ui.qr

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.welromex.dbs.tv.ui.theme.ConsoleColors

/**
 * Renders the pairing [content] string as a square QR code of [sizePx] pixels,
 * drawing modules in [foreground] on a [background] fill.
 */
@Composable
fun QrCodeImage(
    content: String,
    modifier: Modifier = Modifier,
    sizePx: Int = 480,
    foreground: Color = ConsoleColors.foreground,
    background: Color = ConsoleColors.card,
) {
    // The bitmap is rebuilt only when one of these four keys changes. That matters because
    // generation makes sizePx² setPixel calls, which is 230,400 calls at the default 480.
    val bitmap = remember(content, sizePx, foreground, background) {
        generateQrBitmap(
            content = content,
            sizePx = sizePx,
            foregroundArgb = foreground.toArgb(),
            backgroundArgb = background.toArgb(),
        )
    }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "QR code to pair this TV",
        modifier = modifier,
    )
}

private fun generateQrBitmap(
    content: String,
    sizePx: Int,
    foregroundArgb: Int,
    backgroundArgb: Int,
): Bitmap {
    // The matrix is requested at sizePx by sizePx, so the loops below map each matrix cell to
    // exactly one bitmap pixel.
    val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx)
    // RGB_565 stores no alpha, so any transparency in the two colours is dropped.
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
    for (x in 0 until sizePx) {
        for (y in 0 until sizePx) {
            // A set matrix cell is a dark module and gets the foreground colour; every other pixel
            // gets the background.
            bitmap.setPixel(x, y, if (bitMatrix[x, y]) foregroundArgb else backgroundArgb)
        }
    }
    return bitmap
}
