/*
 * Lists the recommended apps, each pairing a store package name with a website URL to fall back
 * on.
 */
package com.learn.teochew.feature.settings

enum class RecommendedApp(val packageName: String, val websiteUrl: String) {
    TEOCHEW_TRANSLATOR(
        "com.translate.teochew",
        "https://translator.example/"
    ),
    LAZY_EYES(
        "com.train.lazyeyes",
        "https://lazyeyes.example/"
    ),
    HOKKIEN(
        "com.learn.hokkien",
        "https://hokkien.example/"
    )
}
