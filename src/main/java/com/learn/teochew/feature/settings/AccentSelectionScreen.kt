/*
 * Renders a screen where the learner picks a Teochew accent from AccentConfiguration.all, shown as
 * tiles three to a row, above a fixed card describing where each accent is spoken. The current
 * accent id and the subscription status are collected as Compose state, so a call to
 * AppSettingsManager.updateAccent or a status change recomposes the grid with the new highlight
 * and VIP badges. Each tile tap hands the accent's requiresVIP flag and the update call to
 * openWithVipAccess. The back arrow and the bottom button both just pop the back stack and do
 * nothing further with the choice.
 */
package com.learn.teochew.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.audio.AccentConfiguration
import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.navigation.openWithVipAccess
import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.LocalAppDarkTheme
import com.learn.teochew.ui.theme.appBackgroundBrush

/**
 * Static rows for the distribution card, drawn in list order. The first entry is a general
 * summary, and each later one pairs an accent label with the areas it covers.
 */
private val accentInfoEntries = listOf(
    AccentInfoEntry("概览", "潮汕话大致分为三个系：榕江系、练江系、韩江系，细分为八个口音。"),
    AccentInfoEntry("韩江音", "潮州市区、潮安、澄海等"),
    AccentInfoEntry("揭阳音", "揭阳市区、揭东区、普宁洪阳等"),
    AccentInfoEntry("揭西音", "揭西市区等"),
    AccentInfoEntry("练江音", "潮阳区、潮南区、濠江区、惠来县、普宁东部等"),
    AccentInfoEntry("汕头音", "汕头市区（龙湖、金平等）"),
    AccentInfoEntry("饶平音", "饶平黄冈等"),
    AccentInfoEntry("榕练混合音", "普宁东部、潮阳西胪等"),
    AccentInfoEntry("闽南音", "汕尾陆丰等")
)

/**
 * Needs a NavHostController only for popping back and for the VIP gate. All other state comes from
 * the AppSettingsManager and SubscriptionManager flows.
 */
@Composable
fun AccentSelectionScreen(navController: NavHostController) {
    // Each new accent id recomposes the screen, which is how a tap on a tile becomes visible as
    // the highlighted tile.
    val currentAccentId by AppSettingsManager.accentId.collectAsState()
    // The value may be null. The badge check below treats a null status the same as not
    // subscribed.
    val subStatus by SubscriptionManager.status.collectAsState()
    // Only used to pick alpha values, giving stronger borders and tints on dark backgrounds.
    val isDark = LocalAppDarkTheme.current

    Column(modifier = Modifier.fillMaxSize().background(appBackgroundBrush()).statusBarsPadding()) {
        // Nav bar
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            // Returns without any confirmation. The choice was already applied when the tile was
            // tapped.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBackIos, contentDescription = "返回",
                modifier = Modifier.align(Alignment.CenterStart).size(22.dp)
                    .clickable { navController.popBackStack() },
                tint = AppColors.primary
            )
            Text("选择口音", modifier = Modifier.align(Alignment.Center),
                color = AdaptiveColors.textPrimary, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold)
        }

        Text(
            text = "请选择你要学习的潮汕话口音",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp),
            color = AdaptiveColors.textPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
        )

        // weight(1f) gives the scrolling area whatever height the header and the done button
        // leave, so the button stays pinned at the bottom while tiles and the card scroll.
        Column(Modifier.weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(top = 20.dp)) {

            // Splits accents into rows of three. For example, eight accents give rows of 3, 3 and
            // 2.
            AccentConfiguration.all.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { accent ->
                        val isSelected = accent.id == currentAccentId
                        // openWithVipAccess receives the update as a callback together with
                        // requiresVIP. Whether it runs the update for a non-subscriber is decided
                        // there, not here.
                        Box(
                            modifier = Modifier.weight(1f)
                                .height(80.dp).clip(RoundedCornerShape(12.dp))
                                .background(if (isSelected) AppColors.primary else AdaptiveColors.cardBackground)
                                .border(
                                    width = if (isSelected) 2.dp else 1.dp,
                                    color = if (isSelected) AppColors.primary else Color.Gray.copy(alpha = if (isDark) 0.4f else 0.2f),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .clickable { openWithVipAccess(navController, accent.requiresVIP) { AppSettingsManager.updateAccent(accent.id) } },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(accent.displayName,
                                color = if (isSelected) Color.White else AppColors.primary,
                                fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            // The `!= true` test shows the badge when the status is null or
                            // isSubscribed is false. It is hidden only for a confirmed subscriber
                            // on a VIP accent.
                            if (accent.requiresVIP && subStatus?.isSubscribed != true) {
                                // The badge sits tilted 45 degrees in the tile's top-end corner,
                                // over the centred name.
                                AssetImage("vip",
                                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(18.dp).rotate(45f),
                                    contentDescription = "VIP 口音")
                            }
                        }
                    }
                    // Pads short rows with equal-weight spacers so every tile keeps one third of
                    // the width. A row of 2 gets 1 spacer; a full row gets none.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            // Accent distribution card
            Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(AppColors.primary.copy(alpha = if (isDark) 0.08f else 0.05f))
                .border(1.dp, AppColors.primary.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                .padding(14.dp)) {
                // Card header: an info icon and a title, kept vertically centred with each other.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Info, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = AppColors.primary)
                    Spacer(Modifier.width(6.dp))
                    Text("口音分布简介", color = AdaptiveColors.textPrimary,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // Separates the header from the entry rows with a faint divider in the primary
                // colour.
                HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = AppColors.primary.copy(alpha = 0.3f))
                // Each entry becomes one row with the label on the left and the description
                // wrapping on the right.
                accentInfoEntries.forEach { entry ->
                    Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                        // The fixed 76 dp label width lines up every description in a single
                        // column, even when labels differ in length.
                        Text(entry.label, color = AppColors.primary, fontSize = 12.sp,
                            fontWeight = FontWeight.Medium, modifier = Modifier.width(76.dp))
                        Text(entry.content, color = AdaptiveColors.textSecondary,
                            fontSize = 12.sp, modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        // Behaves exactly like the back arrow, since the selection is stored on tap and nothing is
        // left to save.
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp)
                .padding(top = 12.dp, bottom = 20.dp).height(52.dp)
                .clip(RoundedCornerShape(25.dp)).background(AppColors.primary)
                .clickable { navController.popBackStack() },
            contentAlignment = Alignment.Center
        ) { Text("完成", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
    }
}
