package com.learn.teochew.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.learn.teochew.core.pay.PaymentMethod
import com.learn.teochew.ui.theme.AdaptiveColors

// Draws one selectable payment option with a coloured badge and its label.
@Composable
private fun PaymentMethodCard(
    method: PaymentMethod,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Every method other than WECHAT gets the blue accent, the 支付宝 label and its badge, so any new
    // PaymentMethod value would render as that option.
    val accent = if (method == PaymentMethod.WECHAT) Color(0xFF07C160) else Color(0xFF1677FF)
    val label = if (method == PaymentMethod.WECHAT) "微信支付" else "支付宝"
    val badge = if (method == PaymentMethod.WECHAT) "微" else "支"
    // Clip comes before background, border and clickable so the tint and ripple stay inside the
    // rounded corners; padding comes after clickable, so the padded area is tappable too.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) accent.copy(alpha = 0.1f) else AdaptiveColors.cardBackground)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) accent else AdaptiveColors.textSecondary.copy(alpha = 0.16f),
                RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(badge, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.size(8.dp))
        Text(
            label,
            color = AdaptiveColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}
