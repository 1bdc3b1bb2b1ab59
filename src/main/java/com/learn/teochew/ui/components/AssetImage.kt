/*
 * Shows an asset image by its short name. The name is resolved to a file URI through
 * AssetImages.uri, and that URI is handed to Coil's AsyncImage.
 */
package com.learn.teochew.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * 本地图片加载。资源放在 assets/images/，由 AssetImages 索引；
 * Coil 按索引→file:///android_asset/images/ 加载。
 * 入参 name 为不带扩展名的资源名（如 "zi", "ba"）。
 */
@Composable
fun AssetImage(
  name: String,
  modifier: Modifier = Modifier,
  contentScale: ContentScale = ContentScale.Fit,
  contentDescription: String? = null,
  colorFilter: ColorFilter? = null
) {
  // For a name that is not indexed, uri returns null, so the model is null and no asset file is
  // requested.
  AsyncImage(
    model = AssetImages.uri(name),
    contentDescription = contentDescription,
    modifier = modifier,
    contentScale = contentScale,
    colorFilter = colorFilter
  )
}
