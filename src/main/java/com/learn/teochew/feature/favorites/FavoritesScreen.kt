/*
 * Shows the user's favorites as a searchable list split into two tabs. Ids from the
 * FavoritesManager flow are looked up in TeochewDataStore by the active tab, narrowed by the
 * search text, and shown as cards. Search text, selected tab and the single expanded card id are
 * held in rememberSaveable state, so they survive recreation. A card's expand and favorite actions
 * run inside the block passed to openWithVipAccess, together with whether the item's category
 * requires VIP. Audio playback is stopped when the screen leaves composition.
 */
package com.learn.teochew.feature.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.FavoritesManager
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.navigation.openWithVipAccess
import com.learn.teochew.ui.components.DialogueCard
import com.learn.teochew.ui.components.EmptyStateView
import com.learn.teochew.ui.components.PhraseCard
import com.learn.teochew.ui.components.SearchField
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

@Composable
fun FavoritesScreen(navController: NavHostController) {
    // Keyed on Unit, so the effect is set up once while the screen is in composition, and its
    // dispose stops any audio a card started.
    DisposableEffect(Unit) {
        onDispose { AudioManager.stopPlayback() }
    }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var selectedTab by rememberSaveable { mutableStateOf(FavoriteTab.Vocabulary) }
    // Only one id is stored, so at most one card is expanded at a time; null means all cards are
    // collapsed.
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }

    // Collecting as state recomposes the screen whenever the favorite ids change, which rebuilds
    // filtered below.
    val favoriteIds by FavoritesManager.favoriteIds.collectAsState()

    // Recomputed only when one of the three keys changes; searchQuery must stay a key because the
    // filter lambda reads it.
    val filtered = remember(favoriteIds, selectedTab, searchQuery) {
        val tab = selectedTab
        favoriteIds
            .mapNotNull { id ->
                when (tab) {
                    // An id is kept only if the active tab's lookup returns non-null for it, so
                    // mapNotNull drops an id under any tab whose lookup returns null for it.
                    FavoriteTab.Vocabulary -> TeochewDataStore.getPhrase(id)
                    // The Dialogue tab tries a dialogue first and falls back to a proverb item, so
                    // proverbs are listed under this tab too. The search that follows is a
                    // case-sensitive contains on three text fields, and a blank query keeps
                    // everything; for example, the query 食 keeps any item whose chinese field
                    // contains 食.
                    FavoriteTab.Dialogue -> TeochewDataStore.getDialogue(id)
                        ?: TeochewDataStore.getProverbItem(id)
                }
            }
            .filter { phrase ->
                searchQuery.isBlank() ||
                    phrase.chinese.contains(searchQuery) ||
                    phrase.teochewText.contains(searchQuery) ||
                    phrase.teochew.contains(searchQuery)
            }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        // Title
        Text(
            "收藏",
            color = AdaptiveColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp)
        )

        // Search
        SearchField(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
            placeholder = "搜索收藏内容",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
        )

        // Tabs
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // One chip per enum entry, laid out in declaration order.
            FavoriteTab.entries.forEach { tab ->
                val isSelected = tab == selectedTab
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (isSelected) AppColors.primary
                            else AdaptiveColors.cardBackground.copy(alpha = 0.8f)
                        )
                        .clickable {
                            selectedTab = tab
                            // Expansion is cleared on a tab switch, so the new tab opens with
                            // every card collapsed.
                            expandedId = null
                        }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = tab.label,
                        color = if (isSelected) Color.White else AdaptiveColors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }

        // Content
        if (filtered.isEmpty()) {
            // A blank query means the tab has no resolvable favorites at all; otherwise only the
            // search found nothing.
            EmptyStateView(
                icon = Icons.Filled.FavoriteBorder,
                title = "暂无收藏",
                description = if (searchQuery.isBlank())
                    "点击卡片右上角的心形图标\n收藏你喜欢的内容"
                else
                    "没有匹配的收藏内容"
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id lets Compose keep each row's state when items are removed.
                // LazyColumn requires these keys to be unique within filtered.
                items(filtered, key = { it.id }) { phrase ->
                    val expanded = expandedId == phrase.id
                    // The card type follows the tab, not the item, so proverb items in the
                    // Dialogue tab also render as DialogueCard.
                    when (selectedTab) {
                        FavoriteTab.Dialogue -> {
                            DialogueCard(
                                phrase = phrase,
                                isExpanded = expanded,
                                isFavorite = true,
                                onToggleExpand = {
                                    navController.openWithVipAccess(TeochewDataStore.categoryRequiresVip(phrase.categoryId)) {
                                        // Tapping the expanded card collapses it; tapping another
                                        // card expands that one and implicitly collapses the
                                        // previous one.
                                        expandedId = if (expandedId == phrase.id) null else phrase.id
                                    }
                                },
                                onToggleFavorite = {
                                    navController.openWithVipAccess(TeochewDataStore.categoryRequiresVip(phrase.categoryId)) {
                                        // isFavorite is passed as true because every listed item
                                        // came from favoriteIds. After the toggle, any change to
                                        // favoriteIds flows back through filtered and updates the
                                        // list.
                                        FavoritesManager.toggleFavorite(phrase.id)
                                    }
                                }
                            )
                        }
                        else -> {
                            // Vocabulary items use PhraseCard with the same VIP-wrapped expand and
                            // favorite handling as the dialogue branch.
                            PhraseCard(
                                phrase = phrase,
                                isExpanded = expanded,
                                isFavorite = true,
                                onToggleExpand = {
                                    navController.openWithVipAccess(TeochewDataStore.categoryRequiresVip(phrase.categoryId)) {
                                        // Uses the same single-id toggle as the dialogue branch,
                                        // so expansion behaves identically in both tabs.
                                        expandedId = if (expandedId == phrase.id) null else phrase.id
                                    }
                                },
                                onToggleFavorite = {
                                    navController.openWithVipAccess(TeochewDataStore.categoryRequiresVip(phrase.categoryId)) {
                                        // The favorite change reaches this list only through the
                                        // favoriteIds flow collected above.
                                        FavoritesManager.toggleFavorite(phrase.id)
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
