package com.learn.teochew.feature.subscription

/**
 * stars defaults to 5 and is never range-checked. Equality compares all four fields.
 */
private data class Review(val title: String, val body: String, val author: String, val stars: Int = 5)
