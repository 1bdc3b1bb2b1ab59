/*
 * Shows a phrase in a dialog as a card with its Chinese, its Teochew text, its romanization in
 * parentheses and a QR image, with a 分享 button under the card. The button draws a second copy of
 * the card into a bitmap with android.graphics, writes it as a PNG to the cache directory and
 * passes a FileProvider content URI to the system share chooser, then dismisses the dialog. The
 * Compose card and the bitmap are laid out separately, so a change to one does not reach the
 * other.
 */
package com.learn.teochew.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import com.learn.teochew.R
import com.learn.teochew.core.model.TeochewPhrase
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.cardStyle
import java.io.File

/**
 * Shows the phrase as a card with the QR code; 分享 sends the same card, drawn into a PNG.
 */
@Composable
fun ShareCardDialog(phrase: TeochewPhrase, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Read inside the dialog's content; the click lambda keeps it for drawCard, which needs
        // resources, and shareImage, which needs the cache directory and startActivity.
        val context = LocalContext.current
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                modifier = Modifier
                    .cardStyle()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = phrase.chinese,
                    color = AdaptiveColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = phrase.teochewText, color = AppColors.primary, fontSize = 20.sp)
                Text(text = "(${phrase.teochew})", color = AdaptiveColors.textSecondary, fontSize = 15.sp)
                Spacer(modifier = Modifier.height(20.dp))
                Image(
                    painterResource(R.drawable.share_card_qr),
                    contentDescription = null,
                    modifier = Modifier.size(120.dp)
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Drawing, compressing and writing the file all run in the click handler on the main
            // thread, and the dialog closes only after the chooser has been started.
            Button(
                onClick = {
                    shareImage(context, drawCard(context, phrase))
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
            ) {
                Text("分享")
            }
        }
    }
}

/** The card as a bitmap: the three lines of the phrase above the QR code, on white. */
private fun drawCard(context: Context, phrase: TeochewPhrase): Bitmap {
    // A fixed 600 × 800 pixel canvas whatever the screen density; every coordinate below assumes
    // this size, with x = 300 as the horizontal centre.
    val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    // Each entry pairs a line with its text size in pixels; line i gets the baseline y = 120 + 90
    // × i, so the baselines fall at 120, 210 and 300.
    listOf(phrase.chinese to 56f, phrase.teochewText to 48f, "(${phrase.teochew})" to 36f).forEachIndexed { i, (text, size) ->
        paint.textSize = size
        // Only index 1, the Teochew text, takes the primary colour, converted from a Compose Color
        // to an ARGB int; the other two lines are dark grey.
        paint.color = if (i == 1) AppColors.primary.toArgb() else android.graphics.Color.DKGRAY
        // With CENTER alignment, x is the middle of the line, so each line is centred on the
        // bitmap and text wider than 600 px runs off both edges.
        canvas.drawText(text, 300f, 120f + i * 90f, paint)
    }
    // When decoding returns null, the QR image is skipped and the card is shared without it.
    BitmapFactory.decodeResource(context.resources, R.drawable.share_card_qr)?.let {
        // A null source rectangle takes the whole image and scales it into the 240 × 240 square
        // from (180, 420) to (420, 660), centred because 180 + 120 = 300.
        canvas.drawBitmap(it, null, Rect(180, 420, 420, 660), null)
    }
    return bitmap
}

/**
 * Writes the bitmap to the cache directory, which file_paths.xml exposes to FileProvider, and
 * opens the system share sheet for it.
 */
private fun shareImage(context: Context, bitmap: Bitmap) {
    // The fixed file name means each share overwrites the card written by the one before.
    val file = File(context.cacheDir, "share_card.png")
    // PNG is lossless, so the quality argument of 100 has no effect; use closes the stream even
    // when compress throws.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority string has to match the one the FileProvider is registered under, or
    // getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "com.learn.teochew.fileprovider", file)
    // The read grant on the intent lets the app picked in the chooser open the content URI without
    // file access of its own.
    val send = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "分享"))
}
