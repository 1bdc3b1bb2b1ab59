/*
 * Indexes the asset image names without their extensions. Call init before has or uri, because
 * until then both see an empty map.
 */
package com.learn.teochew.ui.components

import android.content.Context

/**
 * assets/images/ 里本地图片的资源名索引：去掉扩展名的文件名 → 完整文件名。
 */
object AssetImages {
  private var names: Map<String, String> = emptyMap()

  fun init(context: Context) {
    // If two files share a base name, for example zi.png and zi.webp, only the one listed last is
    // kept.
    names = context.assets.list("images")
      ?.associateBy { file -> file.substringBeforeLast('.') }
      ?: emptyMap()
  }

  fun has(name: String): Boolean = names.containsKey(name)

  fun uri(name: String): String? = names[name]?.let { "file:///android_asset/images/$it" }
}
