/*
 * Reads the tongue-twister JSON through SecureResources on the IO dispatcher, then decodes and
 * validates it before returning. Any failed check in decode throws IllegalArgumentException, so
 * callers get either a fully valid list or an exception.
 */
package com.learn.teochew.feature.tonguetwister

import android.content.Context
import com.learn.teochew.core.security.SecureResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Loads the tongue-twister list from SecureResources and checks its contents. */
object TongueTwisterCatalog {
    /**
     * Extra JSON fields are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Used with matches, so the whole audioResource must be letters, digits, underscores or
     * hyphens.
     */
    private val resourceName = Regex("[A-Za-z0-9_-]+")

    suspend fun load(context: Context): List<TongueTwister> = withContext(Dispatchers.IO) {
        decode(SecureResources.loadSecureJson(context, "data/tongue_twisters.tcjson"))
    }

    fun decode(text: String): List<TongueTwister> {
        val twisters = json.decodeFromString<List<TongueTwister>>(text)
        require(twisters.isNotEmpty()) { "绕口令内容为空" }
        // A duplicate id makes the set smaller: ids a, b, a give 2 versus 3.
        require(twisters.map { it.id }.toSet().size == twisters.size) { "绕口令编号重复" }
        twisters.forEach {
            require(
                it.id.isNotBlank() && it.title.isNotBlank() && resourceName.matches(it.audioResource) &&
                    it.lines.isNotEmpty() && it.lines.all { line -> line.text.isNotBlank() && line.romanization.isNotBlank() }
            ) { "绕口令内容不完整" }
        }
        return twisters
    }
}
