/*
 * Holds one culture entry: an id, a title, body text and an image referred to by a string name.
 */
package com.learn.teochew.feature.culture

data class CultureItem(
    val id: String,
    val title: String,
    val imageName: String,
    val content: String,
)
