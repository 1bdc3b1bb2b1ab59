/*
 * Shows one proverb category as a searchable list of expandable phrase cards. Content comes from
 * TeochewDataStore, is narrowed by a keyword typed into the search field, and each card is marked
 * as a favorite from FavoritesManager's collected state. Only one card can be expanded at a time,
 * through a single stored id. Submitting a non-blank search records it in history, and leaving the
 * screen stops any audio playback.
 */
package com.learn.teochew.feature.home.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.FavoritesManager
import com.learn.teochew.core.data.SearchHistoryManager
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.components.DialogueCard
import com.learn.teochew.ui.components.SearchField
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.appBackgroundBrush

@Composable
fun ProverbDetailScreen(
    navController: NavHostController,
    categoryId: String
) {
    val category = TeochewDataStore.getProverbCategory(categoryId)
    // Cached per categoryId, so recompositions reuse the list and a different category reloads it.
    val items = remember(categoryId) { TeochewDataStore.getProverbContent(categoryId) }
    var keyword by rememberSaveable { mutableStateOf("") }
    // A single id rather than a set, so expanding one card collapses whichever was open; null
    // means none is expanded.
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
    val favorites by FavoritesManager.favoriteIds.collectAsState()
    // Recomputed only when items or keyword change. A blank keyword, including one of only spaces,
    // keeps every item. Otherwise this is a case-sensitive substring match on any of three fields,
    // so the keyword "水" keeps a phrase whose chinese contains 水.
    val filtered = remember(items, keyword) {
        if (keyword.isBlank()) items else items.filter {
            it.chinese.contains(keyword) || it.teochewText.contains(keyword) || it.teochew.contains(keyword)
        }
    }
    
    // 在离开详情页时停止音频播放
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so it is set up once on entry and disposed when the screen
        // leaves composition.
        onDispose {
            AudioManager.stopPlayback()
        }
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackgroundBrush())
    ) {
        // A null category, such as an unknown categoryId, gives an empty title.
        DetailTopBar(
            title = category?.name.orEmpty(),
            onBack = { navController.popBackStack() },
            trailing = {
                Icon(
                    imageVector = Icons.Filled.Settings,
                    contentDescription = "音频设置",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { navController.navigate("audioSettings") },
                    tint = AppColors.primary
                )
            }
        )
        SearchField(
            query = keyword,
            onQueryChange = { keyword = it },
            placeholder = "搜索此分类中的内容",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            onSearch = {
                // 保存非空的搜索词到历史记录
                if (keyword.isNotBlank()) {
                    // Only submitted searches are recorded; typing alone only filters the list.
                    SearchHistoryManager.addSearchTerm(keyword)
                }
            }
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keying by id keeps expansion and item state tied to the right phrase as filtering
            // changes the list. Ids must be unique, because LazyColumn rejects duplicate keys.
            items(filtered, key = { it.id }) { phrase ->
                DialogueCard(
                    phrase = phrase,
                    isExpanded = expandedId == phrase.id,
                    isFavorite = favorites.contains(phrase.id),
                    onToggleExpand = { expandedId = if (expandedId == phrase.id) null else phrase.id; true },
                    onToggleFavorite = { FavoritesManager.toggleFavorite(phrase.id) }
                )
            }
        }
    }
}
