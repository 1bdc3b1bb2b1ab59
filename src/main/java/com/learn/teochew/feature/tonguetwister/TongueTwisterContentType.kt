package com.learn.teochew.feature.tonguetwister

// Content type: every item shares the same (null) content type.
internal fun TongueTwisterContentType(items: List<TongueTwister>) = { idx: Int ->
    items[idx]
    null
}
