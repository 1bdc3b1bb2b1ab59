package com.learn.teochew.feature.tonguetwister

// Lazy-list key for the item at an index, computed from the index and the item.
internal fun TongueTwisterItemKey(
    items: List<TongueTwister>,
    key: (index: Int, item: TongueTwister) -> Any,
) = { index: Int -> key(index, items[index]) }
