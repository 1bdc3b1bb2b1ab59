package com.learn.teochew.feature.subscription

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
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

// Tint of the rating stars on review cards.
private val GoldColor = Color(0xFFF5A623)

@Composable
private fun ReviewCard(review: Review) {
    Column(
        Modifier
            .fillMaxWidth()
            .cardStyle(16.dp)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                review.title,
                modifier = Modifier.weight(1f),
                color = AdaptiveColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.size(8.dp))
            // Shifts the stars 2dp below the top edge the title starts at.
            Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                // One star per point of review.stars, with no upper cap; zero or a negative count
                // draws no stars and leaves an empty row.
                repeat(review.stars) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = GoldColor,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            review.body,
            color = AdaptiveColors.textSecondary,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            review.author,
            color = AdaptiveColors.textSecondary.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
    }
}
