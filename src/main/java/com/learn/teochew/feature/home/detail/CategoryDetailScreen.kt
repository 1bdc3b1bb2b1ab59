/*
 * Shows one category's phrases or dialogues with a search filter, expandable cards, favorite
 * toggles and a play-all sequence. The topic "dialogue" picks both the data store lookups and the
 * card type. Play-all walks the filtered list by chaining each playback's callback into the next
 * index. expandedId is shared by taps and playback, so the card being played opens. Audio stops on
 * back navigation and when the screen leaves composition.
 */
package com.learn.teochew.feature.home.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.FavoritesManager
import com.learn.teochew.core.data.SearchHistoryManager
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.core.model.TeochewPhrase
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.components.DialogueCard
import com.learn.teochew.ui.components.PhraseCard
import com.learn.teochew.ui.components.SearchField
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.appBackgroundBrush

@Composable
fun CategoryDetailScreen(
    navController: NavHostController,
    topic: String,
    categoryId: String
) {
    val isDialogue = topic == "dialogue"
    val category = if (isDialogue) TeochewDataStore.getDialogueCategory(categoryId) else TeochewDataStore.getCategory(categoryId)
    // Keyed on topic and categoryId, so recompositions reuse the loaded list instead of querying
    // the store again.
    val phrases = remember(topic, categoryId) {
        if (isDialogue) TeochewDataStore.getDialogues(categoryId) else TeochewDataStore.getPhrases(categoryId)
    }
    // Query and expanded card survive recreation through rememberSaveable, while isPlayingAll uses
    // plain remember and so comes back false.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
    var isPlayingAll by remember { mutableStateOf(false) }
    val favorites by FavoritesManager.favoriteIds.collectAsState()

    // A blank or whitespace query returns the full list; otherwise a case-sensitive substring
    // match on any of three text fields keeps the item.
    val filteredPhrases = remember(phrases, searchQuery) {
        if (searchQuery.isBlank()) phrases
        else phrases.filter { it.chinese.contains(searchQuery) || it.teochewText.contains(searchQuery) || it.teochew.contains(searchQuery) }
    }

    // The flag is cleared so that any later callback reaching playAllFrom sees it false and ends
    // the chain.
    fun stopPlayingAll() {
        isPlayingAll = false
        AudioManager.stopPlayback()
    }

    // Runs once per item, recursing through the playback callback. With 3 filtered items,
    // finishing index 2 calls playAllFrom(3), which fails the size check, clears the flag and
    // turns the icon back to PlayArrow. The chain keeps the list captured when play-all started,
    // even if the query changes later.
    fun playAllFrom(index: Int) {
        if (!isPlayingAll || index >= filteredPhrases.size) {
            isPlayingAll = false
            return
        }
        val phrase = filteredPhrases[index]
        expandedId = phrase.id
        // The first callback ends the sequence by clearing the flag, and the second advances to
        // the next index.
        AudioManager.playPhrase(
            phrase.id,
            phrase.chinese,
            { isPlayingAll = false },
            { playAllFrom(index + 1) }
        )
    }

    fun startPlayingAll() {
        // With nothing to play, the flag stays false, so the button never shows Stop.
        if (filteredPhrases.isEmpty()) return
        isPlayingAll = true
        playAllFrom(0)
    }

    // The Unit key makes this effect run once, so its onDispose stops any playback only when the
    // screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { AudioManager.stopPlayback() }
    }

    Column(modifier = Modifier.fillMaxSize().background(appBackgroundBrush()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A null category lookup shows an empty title.
        DetailTopBar(
            title = category?.name ?: "",
            onBack = {
                stopPlayingAll()
                navController.popBackStack()
            }
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Icon(
                    imageVector = if (isPlayingAll) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlayingAll) "停止" else "播放全部",
                    modifier = Modifier.size(24.dp).clickable {
                        if (isPlayingAll) stopPlayingAll() else startPlayingAll()
                    },
                    tint = AppColors.primary
                )
                Icon(
                    imageVector = Icons.Filled.Settings,
                    contentDescription = "音频设置",
                    modifier = Modifier.size(24.dp).clickable { navController.navigate("audioSettings") },
                    tint = AppColors.primary
                )
            }
        }
        // Only non-blank queries are written to search history.
        SearchField(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
            placeholder = "搜索此分类中的内容",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            onSearch = { if (searchQuery.isNotBlank()) SearchHistoryManager.addSearchTerm(searchQuery) }
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items are keyed by phrase id, which must be unique within the list, so item state
            // follows each phrase as filtering changes.
            items(filteredPhrases.size, key = { filteredPhrases[it].id }) { index ->
                val phrase: TeochewPhrase = filteredPhrases[index]
                val isExpanded = expandedId == phrase.id
                val isFavorite = favorites.contains(phrase.id)
                // Tapping the open card closes it, and tapping another card moves the expansion
                // there, so at most one card is open at a time.
                val onExpandClick = { expandedId = if (expandedId == phrase.id) null else phrase.id; true }
                val onToggleFav = { FavoritesManager.toggleFavorite(phrase.id) }
                
                if (isDialogue) {
                    DialogueCard(phrase, isExpanded, isFavorite, onExpandClick, onToggleFav)
                } else {
                    PhraseCard(phrase, isExpanded, isFavorite, onExpandClick, onToggleFav)
                }
            }
        }
    }
}
