/*
 * Holds an image asset name, its width-to-height ratio and a description.
 */
package com.learn.teochew.ui.components

internal data class VipBadgeAsset(
    val name: String,
    val aspectRatio: Float,
    val description: String
)
