/*
 * Provides shared building blocks for the challenge screens: a header row with a back button and
 * title, a pill-shaped action button and a full-screen gradient background. All three take their
 * colours from ChallengeColors and AppColors. The header draws its back icon with the shared
 * ChallengeIcons.back lambda.
 */
package com.learn.teochew.feature.challenge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.learn.teochew.ui.theme.AppColors

/** Back button and title at the top of the map and the departure screen. */
@Composable
fun ChallengeHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The test tag lets UI tests find the back button. The icon comes from one shared lambda
        // rather than a new one per composition.
        IconButton(onClick = onBack, modifier = Modifier.testTag("challenge.back"), content = ChallengeIcons.back)
        // Marked as a heading so screen readers can jump to it.
        Text(
            title,
            Modifier.semantics { heading() },
            color = ChallengeColors.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Pill button: filled in the app colour when primary, a quiet tint otherwise. */
@Composable
fun ChallengeAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) AppColors.primary else ChallengeColors.ink.copy(alpha = 0.08f),
            contentColor = if (primary) Color.White else ChallengeColors.ink,
        ),
    ) {
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** Soft lavender sky fading into the surface colour, behind the level map. */
@Composable
fun ChallengeBackground() {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(ChallengeColors.lavender.copy(alpha = 0.35f), ChallengeColors.surface)))
    )
}
