/*
 * Loads the challenge catalog and stores best scores. loadCatalog reads the JSON through
 * SecureResources on the IO dispatcher and hands it to ChallengeCatalog.decode. Progress is kept
 * in private SharedPreferences as an Int-to-Int JSON map under one key. saveProgress writes that
 * map, and loadProgress reads it back through decodeProgress, so both must use the same
 * serializer.
 */
package com.learn.teochew.feature.challenge

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.learn.teochew.core.security.SecureResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ChallengeRepository(context: Context) {

    /**
     * Keeping the application context rather than the caller's means a passed-in Activity is not
     * retained.
     */
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences("challenge_progress", Context.MODE_PRIVATE)

    suspend fun loadCatalog(): ChallengeCatalog = withContext(Dispatchers.IO) {
        ChallengeCatalog.decode(SecureResources.loadSecureJson(appContext, "data/challenge_levels.tcjson"))
    }

    fun loadProgress(): ChallengeProgress {
        // A missing key or a failing read returns an empty ChallengeProgress instead of throwing.
        val storedValue = runCatching {
            preferences.getString(STORAGE_KEY, null)
        }.getOrNull() ?: return ChallengeProgress()

        return decodeProgress(storedValue)
    }

    fun saveProgress(progress: ChallengeProgress) {
        preferences.edit {
            putString(
                STORAGE_KEY,
                Json.encodeToString(
                    MapSerializer(Int.serializer(), Int.serializer()),
                    progress.bestScores
                )
            )
        }
    }

    companion object {
        private const val STORAGE_KEY = "challenge.bestScores.v1"

        /**
         * Integer keys are stored as JSON strings, so {"3":80} decodes to 3→80. Malformed text, or
         * a failure in restore, falls back to empty progress.
         */
        internal fun decodeProgress(rawValue: String): ChallengeProgress = runCatching {
            val bestScores = Json.decodeFromString(
                MapSerializer(Int.serializer(), Int.serializer()),
                rawValue
            )
            ChallengeProgress.restore(bestScores)
        }.getOrDefault(ChallengeProgress())
    }
}
