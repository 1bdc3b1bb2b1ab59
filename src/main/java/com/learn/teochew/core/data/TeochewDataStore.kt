/*
 * Holds the app's decoded content in a process-wide singleton. load reads the main JSON bundle
 * through SecureResources, copies its lists into the public read-only properties, then builds id
 * and category maps that the getters read. Until load has run, every getter returns null, false or
 * an empty list. Letters come from a second file, and any failure there leaves that list empty.
 * Only the first load call does any work.
 */
package com.learn.teochew.core.data

import android.content.Context
import com.learn.teochew.core.model.TeochewCategory
import com.learn.teochew.core.model.TeochewData
import com.learn.teochew.core.model.TeochewLetter
import com.learn.teochew.core.model.TeochewPhrase
import com.learn.teochew.core.security.SecureResources
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Central store for all app data content.
 * Loads TCJSON files through SecureResources and indexes them in-memory.
 * 集中式內容儲存，經 SecureResources 載入 TCJSON 檔案並建立索引。
 */
object TeochewDataStore {

    /** Whether data has been loaded. */
    private var loaded = false

    /**
     * With ignoreUnknownKeys, JSON fields that the model classes do not declare are skipped
     * instead of making decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ------------------------------------------------------------------
    // Flat stored data arrays
    // ------------------------------------------------------------------
    var categories: List<TeochewCategory> = emptyList()
        /**
         * Private setters mean only load replaces these lists, while other code can only read
         * them.
         */
        private set
    var phrases: List<TeochewPhrase> = emptyList()
        private set
    var dialogueCategories: List<TeochewCategory> = emptyList()
        private set
    var dialogues: List<TeochewPhrase> = emptyList()
        private set
    var poetryCategories: List<TeochewCategory> = emptyList()
        private set
    var poetryContent: List<TeochewPhrase> = emptyList()
        private set
    var proverbCategories: List<TeochewCategory> = emptyList()
        private set
    var proverbContent: List<TeochewPhrase> = emptyList()
        private set
    var letters: List<TeochewLetter> = emptyList()
        private set

    // ------------------------------------------------------------------
    // Pre-built indexes for O(1) lookups
    // ------------------------------------------------------------------
    private var categoryDict = mapOf<String, TeochewCategory>()
    private var phraseDict = mapOf<String, TeochewPhrase>()
    private var categoryPhrases = mapOf<String, List<TeochewPhrase>>()

    private var dialogueCategoryDict = mapOf<String, TeochewCategory>()
    private var dialogueDict = mapOf<String, TeochewPhrase>()
    private var categoryDialogues = mapOf<String, List<TeochewPhrase>>()

    private var poetryCategoryDict = mapOf<String, TeochewCategory>()
    /**
     * Poetry has no per-item id map, unlike phrases, dialogues and proverbs, so poetry items are
     * reached only through their category id.
     */
    private var poetryContentByCategory = mapOf<String, List<TeochewPhrase>>()

    private var proverbCategoryDict = mapOf<String, TeochewCategory>()
    private var proverbContentByCategory = mapOf<String, List<TeochewPhrase>>()
    private var proverbContentDict = mapOf<String, TeochewPhrase>()

    // ------------------------------------------------------------------
    // Public accessors
    // ------------------------------------------------------------------

    fun getCategory(id: String): TeochewCategory? = categoryDict[id]
    fun getPhrase(id: String): TeochewPhrase? = phraseDict[id]
    /**
     * An unknown category id gives an empty list rather than null, so callers can iterate the
     * result directly.
     */
    fun getPhrases(categoryId: String): List<TeochewPhrase> =
        categoryPhrases[categoryId] ?: emptyList()

    fun getDialogueCategory(id: String): TeochewCategory? = dialogueCategoryDict[id]
    fun getDialogue(id: String): TeochewPhrase? = dialogueDict[id]
    fun getDialogues(categoryId: String): List<TeochewPhrase> =
        categoryDialogues[categoryId] ?: emptyList()

    fun getPoetryCategory(id: String): TeochewCategory? = poetryCategoryDict[id]
    fun getPoetryContent(categoryId: String): List<TeochewPhrase> =
        poetryContentByCategory[categoryId] ?: emptyList()

    fun getProverbCategory(id: String): TeochewCategory? = proverbCategoryDict[id]
    fun getProverbContent(categoryId: String): List<TeochewPhrase> =
        proverbContentByCategory[categoryId] ?: emptyList()
    fun getProverbItem(id: String): TeochewPhrase? = proverbContentDict[id]

    /**
     * Checks the four category maps in a fixed order and returns true at the first match whose
     * requiresVIP is set. A match with requiresVIP false does not stop the search, so an id that
     * is free in the dialogue map but VIP in the poetry map still gives true. An id found in no
     * map gives false.
     */
    fun categoryRequiresVip(categoryId: String): Boolean {
        categoryDict[categoryId]?.let { if (it.requiresVIP) return true }
        dialogueCategoryDict[categoryId]?.let { if (it.requiresVIP) return true }
        poetryCategoryDict[categoryId]?.let { if (it.requiresVIP) return true }
        proverbCategoryDict[categoryId]?.let { if (it.requiresVIP) return true }
        return false
    }

    /**
     * Unlike the other getters, this scans the list in order and returns the first letter with a
     * matching id, or null if none matches.
     */
    fun getLetter(id: Int): TeochewLetter? = letters.firstOrNull { it.id == id }

    /**
     * Only dialogue ids count here, so a phrase id that is not also a dialogue id gives false.
     */
    fun isDialogueId(id: String): Boolean = dialogueDict.containsKey(id)

    // ------------------------------------------------------------------
    // Loading (only the first call has an effect)
    // ------------------------------------------------------------------

    fun load(context: Context) {
        if (loaded) return
        // The flag is set before any reading. If reading or decoding below throws, the exception
        // reaches the caller and later calls still return at once, leaving every list empty.
        loaded = true

        // 1. Load main data bundle
        val jsonString = SecureResources.loadSecureJson(
            context,
            "data/teochew_data.tcjson"
        )
        // decodeFromString throws on malformed JSON or on missing required fields, and nothing
        // here catches it.
        val result: TeochewData = json.decodeFromString(jsonString)

        categories         = result.categories
        phrases            = result.phrases
        dialogueCategories = result.dialogueCategories
        dialogues          = result.dialogues
        // Poetry and proverb fields may be null in the bundle. They are replaced with empty lists
        // so the index building below never receives null.
        poetryCategories   = result.poetry ?: emptyList()
        poetryContent      = result.poetryContent ?: emptyList()
        proverbCategories  = result.proverb ?: emptyList()
        proverbContent     = result.proverbContent ?: emptyList()

        // Build indexes
        categoryDict       = categories.associateBy { it.id }
        // associateBy keeps the last element when two share an id. groupBy keeps the file order of
        // items within each category.
        phraseDict         = phrases.associateBy { it.id }
        categoryPhrases    = phrases.groupBy { it.categoryId }

        dialogueCategoryDict = dialogueCategories.associateBy { it.id }
        dialogueDict         = dialogues.associateBy { it.id }
        categoryDialogues    = dialogues.groupBy { it.categoryId }

        poetryCategoryDict     = poetryCategories.associateBy { it.id }
        poetryContentByCategory = poetryContent.groupBy { it.categoryId }

        proverbCategoryDict     = proverbCategories.associateBy { it.id }
        proverbContentByCategory = proverbContent.groupBy { it.categoryId }
        proverbContentDict      = proverbContent.associateBy { it.id }

        // 2. Load letter.tcjson（可選，失敗則靜默跳過）
        letters = runCatching {
            val letterJson = SecureResources.loadSecureJson(context, "data/letter.tcjson")
            json.decodeFromString(
                ListSerializer(TeochewLetter.serializer()),
                letterJson
            )
        }.getOrElse { emptyList() }
    }
}
