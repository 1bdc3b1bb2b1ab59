/*
 * Names a clip's source: a bundled asset path or a cached file.
 */
package com.learn.teochew.core.audio

import java.io.File

sealed interface DictionaryAudioSource {
    data class Asset(val path: String) : DictionaryAudioSource
    data class Cached(val file: File) : DictionaryAudioSource
}
