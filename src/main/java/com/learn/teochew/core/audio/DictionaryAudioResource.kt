/*
 * Identifies one dictionary audio clip by a restricted ID and a known accent. It derives the
 * clip's file name, its accent-folder relative path and its bundled asset path.
 */
package com.learn.teochew.core.audio

data class DictionaryAudioResource(
    val id: String,
    val accent: AccentConfiguration.Accent,
) {
    init {
        require(id.matches(Regex("[A-Za-z0-9_-]+"))) { "Invalid audio ID" }
        require(accent in AccentConfiguration.all) { "Unknown audio accent" }
    }

    val fileName: String get() = accent.filePrefix + id + ".tcaudio"
    val relativePath: String get() = accent.folderName + "/" + fileName
    val assetPath: String get() = "audio/" + relativePath

    /**
     * A non-default accent falls back to the same ID in the default accent, while the default
     * accent returns null.
     */
    val fallback: DictionaryAudioResource?
        get() = takeUnless { accent == AccentConfiguration.default }
            ?.copy(accent = AccentConfiguration.default)
}

fun isAudioPathSegment(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]+"))
