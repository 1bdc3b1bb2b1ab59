/*
 * Keeps the ten most recent distinct search terms, newest first, and publishes them as a
 * StateFlow. The list is stored in teochew_prefs as a single newline-joined string. Every mutation
 * replaces the list and then calls save, which rewrites the whole list with apply; init must run
 * first because prefs is lateinit.
 */
package com.learn.teochew.core.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SearchHistoryManager {
    private lateinit var prefs: SharedPreferences

    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history

    private const val KEY = "teochew_search_history"
    private const val MAX_ITEMS = 10

    fun init(context: Context) {
        prefs = context.getSharedPreferences("teochew_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null)
        // 使用换行符作为分隔符
        _history.value = if (raw == null) emptyList() else raw.split('\n').filter { it.isNotBlank() }
    }

    fun addSearchTerm(term: String) {
        val trimmed = term.trim()
        if (trimmed.isEmpty()) return

        val current = _history.value.toMutableList()
        // 移除已存在的相同搜索词（将其置顶）
        current.remove(trimmed)
        current.add(0, trimmed)

        // The list is trimmed after the insertion, so adding an eleventh new term drops the oldest
        // one, which sits at index 10.
        if (current.size > MAX_ITEMS) {
            current.subList(MAX_ITEMS, current.size).clear()
        }

        _history.value = current
        save()
    }

    fun removeSearchTerm(term: String) {
        // Matching here is exact and does not trim, unlike addSearchTerm.
        _history.value = _history.value.filter { it != term }
        save()
    }

    fun clear() {
        _history.value = emptyList()
        save()
    }

    private fun save() {
        prefs.edit().putString(KEY, _history.value.joinToString("\n")).apply()
    }
}
