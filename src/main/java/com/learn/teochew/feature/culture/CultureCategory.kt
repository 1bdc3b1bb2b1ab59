/*
 * Groups culture items under one named, iconed category, with the items kept in list order.
 */
package com.learn.teochew.feature.culture

import androidx.compose.ui.graphics.vector.ImageVector

data class CultureCategory(
    val id: String,
    val name: String,
    val icon: ImageVector,
    val items: List<CultureItem>,
)
