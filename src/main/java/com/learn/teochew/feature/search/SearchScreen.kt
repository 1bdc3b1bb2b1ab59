/*
 * Builds the search screen, which filters phrases and dialogues from TeochewDataStore in memory
 * against a typed query. The query and the id of the one expanded card live in saveable state,
 * while search history and favorite ids are collected from the shared manager flows, so changes
 * made elsewhere recompose this screen. A blank query shows recent history, category chips and
 * hot-search chips, and tapping any of these both fills the query and records the term through
 * SearchHistoryManager. A non-blank query shows either an empty-state view or a list of
 * PhraseCards whose expand and favorite actions go through openWithVipAccess. Audio playback is
 * stopped when the screen leaves composition.
 */
package com.learn.teochew.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.FavoritesManager
import com.learn.teochew.core.data.SearchHistoryManager
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.navigation.openWithVipAccess
import com.learn.teochew.ui.components.EmptyStateView
import com.learn.teochew.ui.components.SearchField
import com.learn.teochew.ui.components.PhraseCard
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

/**
 * The opt-in is needed only for FlowRow in the hot-search section.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable fun SearchScreen(navController: NavHostController) {
    // Screen exit cleanup
    DisposableEffect(Unit) { onDispose { AudioManager.stopPlayback() } }
    // rememberSaveable keeps the typed query across configuration changes, so results are
    // recomputed from it rather than lost.
    var query by rememberSaveable { mutableStateOf("") }
    // Holds at most one expanded card id at a time, and null means every card is collapsed.
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
    val history by SearchHistoryManager.history.collectAsState()
    val favoriteIds by FavoritesManager.favoriteIds.collectAsState()
    // remember with no keys evaluates this once while the screen stays composed, taking the first
    // five category names as quick-pick chips.
    val categories = remember { TeochewDataStore.categories.take(5).map { it.name } }
    // Hot searches are simply the Chinese text of the first eight phrases, in data-store order.
    val hotSearch = remember { TeochewDataStore.phrases.take(8).map { it.chinese } }
    val blank = query.isBlank()

    // Results are recomputed only when query changes. The three Chinese and Teochew fields are
    // matched case-sensitively, while english ignores case; a null english yields null, and null
    // == true is false, so it never matches. For example, the query "Thank" matches an english of
    // "thank you" but would not match a teochew field containing "thank". The query is not
    // trimmed, and a whitespace-only query returns an empty list.
    val results = remember(query) {
        if (query.isBlank()) emptyList()
        else (TeochewDataStore.phrases + TeochewDataStore.dialogues).filter { phrase ->
            phrase.chinese.contains(query) || phrase.teochewText.contains(query) ||
                phrase.teochew.contains(query) || phrase.english?.contains(query, true) == true
        }
    }

    // The layout is a fixed header and search field, followed by exactly one of three bodies
    // chosen from blank and results.
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("搜索", color = AdaptiveColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // This icon has no content description and no click handler, so it is decorative only.
            Icon(Icons.Filled.MoreHoriz, null, tint = AppColors.primary)
        }
        // Typing only updates query, and a term is written to history only when the keyboard
        // search action fires with non-blank text.
        SearchField(
            query = query,
            onQueryChange = { query = it },
            placeholder = "搜索词汇、对话...",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            onSearch = { if (query.isNotBlank()) SearchHistoryManager.addSearchTerm(query) },
        )

        if (blank) {
            // The 110dp bottom padding matches the bottom content padding of the results
            // LazyColumn, so both bodies leave the same space at the end.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 110.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("最近搜索", color = AdaptiveColors.textSecondary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // The clear action is hidden when there is nothing to clear.
                    if (history.isNotEmpty()) {
                        Text("清空", color = AppColors.primary, fontSize = 15.sp, modifier = Modifier.clickable { SearchHistoryManager.clear() })
                    }
                }
                if (history.isEmpty()) {
                    Text("暂无搜索历史", color = AdaptiveColors.textSecondary, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 10.dp))
                } else {
                    Column(modifier = Modifier.padding(top = 8.dp).background(AdaptiveColors.cardBackground.copy(alpha = 0.8f))) {
                        // Tapping a row reruns that term by setting query and recording it again,
                        // which switches the body to results on the next recomposition.
                        history.forEach { item ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable { query = item; SearchHistoryManager.addSearchTerm(item) }.padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Filled.Schedule, null, modifier = Modifier.size(18.dp), tint = AdaptiveColors.textSecondary)
                                Spacer(Modifier.width(10.dp))
                                Text(item, color = AdaptiveColors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                                // The close icon has its own clickable inside the row's clickable,
                                // so a tap on it removes only that term instead of running the
                                // search.
                                Icon(Icons.Filled.Close, "删除", tint = AdaptiveColors.textSecondary, modifier = Modifier.size(18.dp).clickable { SearchHistoryManager.removeSearchTerm(item) })
                            }
                            // The divider is inset 40dp so it starts past the leading clock icon
                            // area rather than spanning the full row.
                            HorizontalDivider(color = AdaptiveColors.textSecondary.copy(alpha = 0.1f), modifier = Modifier.padding(start = 40.dp))
                        }
                    }
                }
                Text("常用分类", color = AdaptiveColors.textSecondary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp).padding(top = 20.dp))
                // Modifier order matters for these chips: clip comes before background so the fill
                // is rounded, and clickable comes before padding so the whole padded chip is the
                // tap target.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    categories.forEach { cat ->
                        Text(
                            cat, color = AdaptiveColors.textSecondary, fontSize = 14.sp,
                            modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(AdaptiveColors.cardBackground.copy(alpha = 0.5f))
                                .clickable { query = cat; SearchHistoryManager.addSearchTerm(cat) }
                                .padding(horizontal = 15.dp, vertical = 8.dp),
                        )
                    }
                }
                Text("热门搜索", color = AdaptiveColors.textSecondary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp).padding(top = 20.dp))
                // FlowRow wraps the chips onto new lines instead of scrolling, unlike the category
                // row above.
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    hotSearch.forEach {
                        Text(
                            it, color = AdaptiveColors.textPrimary, fontSize = 14.sp,
                            modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(AdaptiveColors.cardBackground)
                                .border(1.dp, AdaptiveColors.textSecondary.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
                                .clickable { query = it; SearchHistoryManager.addSearchTerm(it) }
                                .padding(horizontal = 15.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        } else if (results.isEmpty()) {
            // This view is reached only for a non-blank query with zero matches.
            EmptyStateView(Icons.Filled.Search, "未找到结果", "换个关键词试试吧")
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying items by id keeps each card's composition tied to its phrase as the
                // result list changes with the query.
                items(results, key = { it.id }) { phrase ->
                    PhraseCard(
                        phrase = phrase,
                        isExpanded = expandedId == phrase.id,
                        isFavorite = favoriteIds.contains(phrase.id),
                        onToggleExpand = { openWithVipAccess(navController, TeochewDataStore.categoryRequiresVip(phrase.categoryId)) {
                            // This toggles the expanded card: tapping the expanded card with id
                            // "a" sets expandedId to null, and tapping card "b" instead moves the
                            // expansion to "b".
                            expandedId = if (expandedId == phrase.id) null else phrase.id
                        } },
                        onToggleFavorite = { openWithVipAccess(navController, TeochewDataStore.categoryRequiresVip(phrase.categoryId)) {
                            // Favorite state is owned by FavoritesManager, and the change reaches
                            // this screen back through the favoriteIds flow collected above.
                            FavoritesManager.toggleFavorite(phrase.id)
                        } },
                    )
                }
            }
        }
    }
}
