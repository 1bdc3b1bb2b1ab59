package com.learn.teochew.feature.subscription

/**
 * As a data class, sections compare equal when title and paragraphs match.
 */
private data class AgreementSection(
    val title: String,
    val paragraphs: List<String>
)
