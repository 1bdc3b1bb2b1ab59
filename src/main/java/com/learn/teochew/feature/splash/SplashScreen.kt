/*
 * Shows a centered splash of icon, title and subtitle on white, then after 1.6 seconds navigates
 * to the "main" route and drops "splash" from the back stack. The timer runs in a coroutine tied
 * to the composable, so leaving the screen early cancels the navigation.
 */
package com.learn.teochew.feature.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.ui.components.AssetImage
import kotlinx.coroutines.delay

private val SplashTitleColor = Color(0xFF7885FF)
private val SplashSubtitleColor = Color(0xFF999999)

@Composable
fun SplashScreen(navController: NavHostController) {
    // Keyed on Unit, this runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        // 1600 milliseconds; cancellation during this wait means navigate is never called.
        delay(1600)
        navController.navigate("main") {
            // Inclusive pop removes the splash entry itself, so Back from "main" cannot return
            // here.
            popUpTo("splash") { inclusive = true }
            // Prevents a second "main" copy if it is already on top.
            launchSingleTop = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Crop fills the 88dp square before clipping to 20dp rounded corners.
        AssetImage(
            name = "icon",
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(20.dp)),
            contentScale = ContentScale.Crop,
            contentDescription = "潮语坊"
        )
        Spacer(modifier = Modifier.height(28.dp))
        Text(
            text = "潮语坊 · 潮汕话学习",
            color = SplashTitleColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "地道方言，轻松学习",
            color = SplashSubtitleColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal
        )
    }
}
