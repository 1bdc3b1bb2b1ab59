/*
 * Shows one of four feature screens picked by a saved tab index, with a floating rounded tab bar
 * drawn over the bottom of it. MainScreen owns the index, and ModernTabBar builds a fixed list of
 * TabItem entries and draws each one through ModernTabBarItem. A tap sends the item's id back up
 * through onTabSelected, which updates the index, swaps the content and recomposes the bar. Each
 * item animates its color and icon scale toward its selected or unselected target.
 */
package com.learn.teochew.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.learn.teochew.feature.favorites.FavoritesScreen
import com.learn.teochew.feature.home.HomeScreen
import com.learn.teochew.feature.search.SearchScreen
import com.learn.teochew.feature.settings.SettingsScreen
import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.appBackgroundBrush
import com.learn.teochew.ui.theme.localAppDarkTheme

@Composable
fun MainScreen(navController: NavHostController) {
    // rememberSaveable keeps the index across configuration changes and process recreation; it
    // starts at 0, the home content.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackgroundBrush())
    ) {
        // Indices 0 to 3 must match the ids in ModernTabBar's list; any other value shows no
        // content while the bar still draws. Home's search shortcut sets 1, so the bar highlights
        // the search tab as well.
        when (selectedTab) {
            0 -> HomeScreen(navController = navController, onOpenSearch = { selectedTab = 1 })
            1 -> SearchScreen(navController = navController)
            2 -> FavoritesScreen(navController = navController)
            3 -> SettingsScreen(navController = navController)
        }
        // Drawn after the content inside the same Box, so it sits on top of it at the bottom
        // center; this code adds no padding to keep content clear of it.
        ModernTabBar(selectedTab = selectedTab, onTabSelected = { selectedTab = it }, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun ModernTabBar(selectedTab: Int, onTabSelected: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The list is rebuilt on every recomposition; each id is both the value sent through
    // onTabSelected and the value compared with selectedTab. Only the second entry overrides the
    // unselected icon alpha.
    val tabs = listOf(
        TabItem(0, "home", "home_fill", "首页"),
        TabItem(1, "search_tab", "search_fill", "搜索", unselectedIconAlpha = 0.34901962f),
        TabItem(2, "star", "star_fill", "收藏"),
        TabItem(3, "setting", "setting_fill", "设置")
    )

    val isDark = localAppDarkTheme.current
    val backgroundColor = if (isDark) Color(0xF2262626) else Color(0xF2FAFAFA)
    val borderColor = if (isDark) Color.White else Color.Gray
    // The border takes the theme's border color at 10% alpha, so it stays a faint outline in both
    // light and dark themes.
    val dividerColor = borderColor.copy(alpha = 0.1f)

    // Modifier order matters here: padding before clip insets the pill from the screen edges, clip
    // before background keeps the fill inside the rounded shape, and the last padding spaces the
    // items inside the border.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 2.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(35.dp))
            .background(backgroundColor)
            .border(0.5.dp, dividerColor, RoundedCornerShape(35.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) on every item splits the row width equally among the four tabs.
        tabs.forEach { tab ->
            ModernTabBarItem(
                item = tab,
                isSelected = selectedTab == tab.id,
                onClick = { onTabSelected(tab.id) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun ModernTabBarItem(item: TabItem, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val tabUnselected = AdaptiveColors.tabUnselected
    val color by animateColorAsState(targetValue = if (isSelected) AppColors.primary else tabUnselected, label = "tabColor")
    // Both animations restart whenever isSelected flips; for example, deselecting shrinks the icon
    // from 1 to 0.85 on a stiff spring that slightly overshoots.
    val scale by animateFloatAsState(targetValue = if (isSelected) 1f else 0.85f, animationSpec = spring(dampingRatio = 0.7f, stiffness = 1500f), label = "tabScale")

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (isSelected) AppColors.primary.copy(alpha = 0.1f) else Color.Transparent)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Selected items show the filled icon untinted so its own colors stay; unselected ones
            // are tinted with the animated color, its alpha multiplied by unselectedIconAlpha, so
            // an alpha of 0.8 with a factor of 0.5 becomes 0.4.
            AssetImage(
                name = if (isSelected) item.selectedIcon else item.icon,
                contentDescription = item.title,
                modifier = Modifier.size(24.dp).scale(scale),
                colorFilter = if (isSelected) null else ColorFilter.tint(color.copy(alpha = color.alpha * item.unselectedIconAlpha))
            )
            // maxLines = 1 keeps each label on one line so all items keep the same height.
            Text(text = item.title, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}
