/*
 * Immutable value holder for a topic card's title, subtitle, icon name and category id.
 */
package com.learn.teochew.feature.home

internal data class TopicCardData(
    val title: String,
    val subtitle: String,
    val iconName: String,
    val categoryId: String,
)
