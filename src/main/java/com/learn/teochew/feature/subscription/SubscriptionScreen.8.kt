package com.learn.teochew.feature.subscription

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.cardStyle

/**
 * Fully opaque gold, used only to tint the premium icon.
 */
private val GoldColor = Color(0xFFF5A623)

// Card that displays the current subscription plan and its expiry time.
@Composable
private fun CurrentSubscriptionCard(
    planType: String,
    expireTime: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cardStyle(16.dp)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text beside it already names the plan.
        Icon(
            imageVector = Icons.Filled.WorkspacePremium,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = GoldColor
        )
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.size(12.dp))
        Column {
            Text(
                text = "当前会员：${planDisplayName(planType)}",
                color = AdaptiveColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(4.dp))
            // A lifetime plan, or any plan with a null or empty expiry, shows the
            // permanent-validity text instead of a date. This also means formatDate is only ever
            // called with a non-empty expiry string.
            val expireText = if (planType == "lifetime" || expireTime.isNullOrEmpty()) {
                "永久有效"
            } else {
                "到期时间：${formatDate(expireTime)}"
            }
            Text(
                text = expireText,
                color = AdaptiveColors.textSecondary,
                fontSize = 13.sp
            )
        }
    }
}
