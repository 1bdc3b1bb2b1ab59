package com.learn.teochew.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.learn.teochew.core.network.SubscriptionPlan
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.LocalAppDarkTheme

private val GoldColor = Color(0xFFF5A623)

// Draws one selectable subscription plan row with its tag, prices and labels.
@Composable
private fun PlanCard(
    plan: SubscriptionPlan,
    selected: Boolean,
    onClick: () -> Unit
) {
    val isDark = LocalAppDarkTheme.current
    // This is an exact string match. Any other planType, including different casing, gets the
    // primary accent and the plain grey subtitle.
    val isLifetime = plan.planType == "lifetime"
    val accent = if (isLifetime) GoldColor else AppColors.primary

    val selectedTint = if (isDark) AppColors.primary.copy(alpha = 0.18f) else Color(0xFFEEF0FF)
    val cardBackground = if (isDark) AdaptiveColors.cardBackground else Color.White
    // Selection swaps the whole fill, and in dark mode it uses a translucent primary tint.
    val containerColor = if (selected) selectedTint else cardBackground
    val borderColor = if (selected) AppColors.primary else AdaptiveColors.textSecondary.copy(alpha = 0.15f)
    val borderWidth = if (selected) 2.dp else 1.dp

    // Modifier order matters here. The shadow comes before the clip so the clip does not cut it
    // off. The clip comes before the background, border and clickable so the fill and the touch
    // ripple stay inside the rounded corners. The padding comes last, so the whole card, padding
    // included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = if (selected) 4.dp else 2.dp, shape = RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(containerColor)
            .border(borderWidth, borderColor, RoundedCornerShape(18.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Radio indicator
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .border(
                    2.dp,
                    if (selected) AppColors.primary else AdaptiveColors.textSecondary.copy(alpha = 0.4f),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 11dp dot is centred in the 22dp ring only when the card is selected. Otherwise
            // the ring stays empty.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .clip(CircleShape)
                        .background(AppColors.primary)
                )
            }
        }

        Spacer(modifier = Modifier.size(12.dp))

        // Name + subtitle
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = planDisplayName(plan.planType),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = AdaptiveColors.textPrimary
                )
                // The spacer sits inside the let, so a null tag leaves no stray 6dp gap after the
                // name.
                planTagText(plan.planType)?.let { tag ->
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = tag,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                Brush.horizontalGradient(
                                    colors = if (isLifetime) {
                                        // The lifetime tag's gradient ends in a redder tone to set
                                        // it apart from the other tags.
                                        listOf(Color(0xFFFF9500), Color(0xFFFF5E3A))
                                    } else {
                                        listOf(Color(0xFFFF9500), Color(0xFFFFB340))
                                    }
                                )
                            )
                            .padding(horizontal = 8.dp, vertical = 1.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(2.dp))
            if (isLifetime) {
                // Bolt icon with gold subtitle
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is decorative because the subtitle text next to it carries the
                    // meaning, so it has no content description.
                    Icon(
                        imageVector = Icons.Filled.Bolt,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = GoldColor
                    )
                    Text(
                        text = planSubtitle(plan),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        color = GoldColor
                    )
                }
            } else {
                Text(
                    text = planSubtitle(plan),
                    fontSize = 12.sp,
                    color = AdaptiveColors.textSecondary
                )
            }
        }

        // Price column
        Column(horizontalAlignment = Alignment.End) {
            // The struck-through original price shows only when a discount is flagged and the
            // original price is strictly higher. An equal or lower original price is never crossed
            // out.
            if (plan.discountApplied && plan.originalPrice > plan.price) {
                Text(
                    text = "¥${formatPrice(plan.originalPrice)}",
                    fontSize = 12.sp,
                    textDecoration = TextDecoration.LineThrough,
                    color = AdaptiveColors.textSecondary
                )
            }
            Text(
                text = "¥${formatPrice(plan.price)}",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = accent
            )
            // The label is optional. A null label leaves only the price in this column.
            planPriceLabel(plan.planType)?.let { label ->
                Text(
                    text = label,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    color = accent
                )
            }
        }
    }
}
