/*
 * Renders a static about page: a top bar whose back action pops the navigation back stack, then a
 * centered column with the app icon, name, installed version, description and a footer. Context
 * and density are read from composition locals, and only the icon bitmap is cached across
 * recompositions.
 */
package com.learn.teochew.feature.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.navigation.NavHostController
import com.learn.teochew.R
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.appBackgroundBrush

@Composable
fun AboutScreen(navController: NavHostController) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Any exception from the package lookup, or a null versionName, becomes an empty string, so
    // the version line then shows only its label. This lookup is not remembered, so it runs again
    // on every recomposition.
    val versionName =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: ""

    // Keyed on context and density, so the bitmap is rebuilt only when one of them changes, such
    // as after a display density change.
    val iconBitmap: ImageBitmap? = remember(context, density) {
        // At density 3.0, 96.dp rounds to 288 px. That equals the Image's 96.dp size below, so the
        // bitmap is drawn without rescaling.
        val sizePx = with(density) { 96.dp.roundToPx() }
        val drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round)
        // This is null when the drawable cannot be resolved; otherwise the drawable is rendered
        // into a sizePx by sizePx square.
        drawable?.toBitmap(sizePx, sizePx)?.asImageBitmap()
    }

    Column(modifier = Modifier.fillMaxSize().background(appBackgroundBrush())) {
        DetailTopBar(title = "关于我们", onBack = { navController.popBackStack() })

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(60.dp))

            // With no bitmap the image is skipped, but the spacers above and below it still take
            // their space.
            if (iconBitmap != null) {
                Image(
                    bitmap = iconBitmap,
                    contentDescription = "潮语坊",
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(Modifier.height(20.dp))

            Text(
                "潮语坊",
                color = AdaptiveColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(8.dp))

            Text(
                "版本 $versionName",
                color = AdaptiveColors.textSecondary,
                fontSize = 14.sp
            )

            Spacer(Modifier.height(32.dp))

            Text(
                "潮语坊是一款潮汕话学习应用，收录常用词汇、日常对话、古诗文童谣、侨批等内容，支持多种潮汕口音发音，助你轻松学习潮汕话，传承潮汕文化。",
                color = AdaptiveColors.textSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )

            // Weight 1 takes all leftover height in the full-height column, which pushes the
            // footer texts to the bottom edge.
            Spacer(Modifier.weight(1f))

            Text(
                "示例工作室",
                color = AdaptiveColors.textSecondary,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(6.dp))

            // The 0.7 alpha dims this line below the other secondary text.
            Text(
                "© 2026 Example Studio. All Rights Reserved.",
                color = AdaptiveColors.textSecondary.copy(alpha = 0.7f),
                fontSize = 12.sp
            )

            Spacer(Modifier.height(40.dp))
        }
    }
}
