/*
 * Builds the home screen: a search pill with an accent picker, a banner that animates in while the
 * network monitor reports no connection, a row of topic tabs, and a scrolling area that shows the
 * section for the chosen tab. The selected topic is saveable state in HomeScreen and flows down to
 * HomeTopicSelector, which reports taps back through onTopicSelected. The when block then swaps
 * which section fills the scroll column. The search pill calls the caller's onOpenSearch, and the
 * accent capsule navigates by route on the shared NavHostController.
 */
package com.learn.teochew.feature.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.learn.teochew.core.audio.AccentConfiguration
import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.core.network.NetworkStatus
import com.learn.teochew.core.network.NetworkStatusMonitor
import com.learn.teochew.feature.phonetic.PhoneticChartSection
import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.LocalAppDarkTheme

@Composable
fun HomeScreen(
    navController: NavHostController,
    onOpenSearch: () -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes and state restoration;
    // enum values can go into a Bundle because enums are Serializable. A fresh screen starts on
    // Vocabulary.
    var topic by rememberSaveable { mutableStateOf(HomeTopic.Vocabulary) }
    // Lifecycle-aware collection stops observing the monitor while the screen is below STARTED and
    // picks up the latest value when it returns.
    val networkStatus by NetworkStatusMonitor.status.collectAsStateWithLifecycle()

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        // The route string passed to navigate must match a destination registered on this
        // controller, or navigation throws.
        HomeSearchBar(
            onOpenSearch = onOpenSearch,
            onOpenAccentSelection = { navController.navigate("accentSelection") },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Shown only while the network is unavailable
        AnimatedVisibility(
            visible = networkStatus == NetworkStatus.Unavailable,
            enter = fadeIn(tween(250)) + expandVertically(tween(250)),
            exit = fadeOut(tween(250)) + shrinkVertically(tween(250)),
            content = HomeScreenSlots.networkUnavailableBanner,
        )
        // The selector holds no state of its own: a tap writes topic, which recomposes both the
        // tab styling and the section chosen below.
        HomeTopicSelector(
            selectedTopic = topic,
            onTopicSelected = { topic = it },
            modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 8.dp),
        )
        // One ScrollState serves every topic, so switching tabs keeps the current offset rather
        // than returning to the top. The offset is limited to the new section's scrollable height.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            when (topic) {
                HomeTopic.Vocabulary -> HomeVocabularySection(navController)
                HomeTopic.Dialogue -> HomeDialogueSection(navController)
                HomeTopic.ChaoYun -> HomeChaoYunSection(navController)
                HomeTopic.Phonetic -> PhoneticChartSection()
            }
            // Leaves 110dp of scrollable blank space under whichever section is shown.
            Spacer(Modifier.height(110.dp))
        }
    }
}

/**
 * Renders a tappable search pill that only forwards the tap through onOpenSearch, with no text
 * entry. Beside it sits a capsule showing the current accent's name.
 */
@Composable
private fun HomeSearchBar(
    onOpenSearch: () -> Unit,
    onOpenAccentSelection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the network status in HomeScreen, this collects without lifecycle awareness. Each new
    // id recomposes the capsule label.
    val accentId by AppSettingsManager.accentId.collectAsState()
    val isDark = LocalAppDarkTheme.current
    // The pill uses a faint translucent overlay of the opposite tone, so it stays visible on
    // either theme background.
    val searchBg = if (isDark) Color.White.copy(alpha = 0.1f) else Color.Black.copy(alpha = 0.05f)
    val capsuleBg = if (isDark) AppColors.cardDark else Color.White
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the pill all the width the capsule leaves. clip comes before background
        // and clickable, so both the fill and the press ripple follow the rounded corners.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(searchBg)
                .clickable { onOpenSearch() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = Color.Gray)
            Spacer(Modifier.width(8.dp))
            Text("常用口语", color = Color.Gray, fontSize = 15.sp)
        }
        Spacer(Modifier.width(8.dp))
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(capsuleBg)
                .clickable { onOpenAccentSelection() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The displayed name is looked up from the collected id on every recomposition.
            Text(AccentConfiguration.accent(accentId).displayName, color = AppColors.primary, fontSize = 13.sp)
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(14.dp), tint = AppColors.primary)
        }
    }
}

/**
 * Lays out one column per HomeTopic entry in a horizontally scrolling row, bottom-aligned so the
 * selected tab's larger text doesn't shift the others' baselines upward. Selection only changes
 * styling; the choice is reported through onTopicSelected.
 */
@Composable
private fun HomeTopicSelector(
    selectedTopic: HomeTopic,
    onTopicSelected: (HomeTopic) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Bottom) {
        HomeTopic.entries.forEachIndexed { index, topic ->
            val selected = topic == selectedTopic
            // The interaction source is remembered per tab position. With indication = null, taps
            // give no ripple feedback; only the text and underline change.
            val interactionSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .padding(end = if (index == HomeTopic.entries.lastIndex) 0.dp else 24.dp)
                    .clickable(interactionSource = interactionSource, indication = null) { onTopicSelected(topic) }
                    .animateContentSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = topic.displayName,
                        color = if (selected) AppColors.primary else AdaptiveColors.textSecondary,
                        fontSize = if (selected) 22.sp else 20.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                    )
                    // Only the ChaoYun tab carries the extra "hot" image badge after its label.
                    if (topic == HomeTopic.ChaoYun) {
                        Spacer(Modifier.width(4.dp))
                        AssetImage("hot", modifier = Modifier.size(20.dp))
                    }
                }
                Spacer(Modifier.height(2.dp))
                // Underline indicator: 36dp by 2dp in the primary color when selected. When
                // unselected it has zero width, so it takes no horizontal space, though its 2dp
                // height is still measured.
                Box(
                    modifier = Modifier
                        .width(if (selected) 36.dp else 0.dp)
                        .height(2.dp)
                        .background(if (selected) AppColors.primary else Color.Transparent)
                )
            }
        }
    }
}
