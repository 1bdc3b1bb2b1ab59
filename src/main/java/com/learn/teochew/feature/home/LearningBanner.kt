/*
 * Home learning banners, each pairing a Chinese title with an image name and the tag UI tests use
 * to find it.
 */
package com.learn.teochew.feature.home

// MARK: - Learning Banners
internal enum class LearningBanner(val title: String, val imageName: String, val testTag: String) {
    Challenge("闯关练习上线", "challenge_promo_landscape", "home.challengeBanner"),
    TongueTwisters("潮汕话绕口令", "tongue_twister_banner", "home.tongueTwisterBanner"),
    Culture("潮汕文化", "cultureBanner", "home.cultureBanner"),
}
