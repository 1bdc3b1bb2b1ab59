package com.learn.teochew.feature.favorites

/**
 * Internal, so FavoritesScreen.kt can use these tabs.
 */
internal enum class FavoriteTab(val label: String) {
    Vocabulary("词汇"),
    Dialogue("对话"),
}
