/*
 * Picks a badge asset for a membership plan type and draws it at a fixed height with the asset's
 * own ratio.
 */
package com.learn.teochew.ui.components

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun VipMembershipBadge(planType: String, modifier: Modifier = Modifier) {
    // Any plan type other than the three listed returns early, so nothing is drawn.
    val asset = when (planType) {
        "monthly" -> VipBadgeAsset("yue", 3.0230262f, "月度会员")
        "yearly" -> VipBadgeAsset("nian", 3.2342658f, "年度会员")
        "lifetime" -> VipBadgeAsset("zhongshen", 3.3649123f, "终身会员")
        else -> return
    }

    // Width comes from the 22 dp height times the ratio, so monthly is about 66.5 dp wide.
    AssetImage(
        asset.name,
        modifier
            .height(22.dp)
            .aspectRatio(asset.aspectRatio),
        ContentScale.Fit,
        asset.description
    )
}
