/*
 * Stores favourite item ids in teochew_prefs as one comma-joined string and exposes them as a
 * StateFlow list kept in insertion order. getAllFavorites resolves each id through
 * TeochewDataStore, trying the phrase lookup before the dialogue lookup. Ids that neither lookup
 * finds are dropped.
 */
package com.learn.teochew.core.data

import android.content.Context
import android.content.SharedPreferences
import com.learn.teochew.core.model.TeochewPhrase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object FavoritesManager {
    private lateinit var prefs: SharedPreferences

    private val _favoriteIds = MutableStateFlow<List<String>>(emptyList())
    val favoriteIds: StateFlow<List<String>> = _favoriteIds

    private const val KEY = "teochew_favorite_ids"

    fun init(context: Context) {
        prefs = context.getSharedPreferences("teochew_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null)
        // Blank pieces are filtered out, so a stored empty string loads as an empty list rather
        // than a list holding one empty id.
        _favoriteIds.value = if (raw == null) emptyList() else raw.split(',').filter { it.isNotBlank() }
    }

    fun isFavorite(id: String): Boolean = _favoriteIds.value.contains(id)

    fun toggleFavorite(id: String) {
        val current = _favoriteIds.value.toMutableList()
        // A new id is appended to the end and an existing one is removed; for example, toggling a
        // on [a, b] gives [b].
        if (current.contains(id)) current.remove(id) else current.add(id)
        _favoriteIds.value = current
        prefs.edit().putString(KEY, current.joinToString(",")).apply()
    }

    fun getAllFavorites(): List<TeochewPhrase> {
        return _favoriteIds.value.mapNotNull { id -> 
            // 先查找短语，找不到再查找对话
            TeochewDataStore.getPhrase(id) ?: TeochewDataStore.getDialogue(id)
        }
    }
}
