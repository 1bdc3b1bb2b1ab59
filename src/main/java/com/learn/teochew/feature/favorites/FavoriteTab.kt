package com.learn.teochew.feature.favorites

/**
 * Private to this file, so only code here can use these tabs.
 */
private enum class FavoriteTab(val label: String) {
    Vocabulary("词汇"),
    Dialogue("对话"),
}
