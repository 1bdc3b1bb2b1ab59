/*
 * Keeps encrypted audio files in a cache directory named after the configured cache version.
 * cached returns an existing file only if it passes the size and content checks, and deletes it
 * otherwise. fetch downloads, validates, writes to a temporary file beside the target and
 * atomically moves it into place. Both run on the IO dispatcher and check for cancellation between
 * steps, and fetch re-asks networkAllowed before writing and before moving.
 */
package com.learn.teochew.core.audio

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class OssAudioStore(
    val configuration: OssAudioConfiguration,
    private val cacheRoot: File,
    private val validateAudio: (ByteArray) -> Unit,
    private val download: suspend (DictionaryAudioResource) -> ByteArray =
        OssAudioDownloader(configuration)::download
) {
    /**
     * Changing cacheVersion points every lookup at a fresh directory and leaves older files
     * unread.
     */
    internal fun cacheFile(resource: DictionaryAudioResource): File =
        File(File(cacheRoot, configuration.cacheVersion), resource.relativePath)

    suspend fun cached(resource: DictionaryAudioResource): File? = withContext(Dispatchers.IO) {
        val file = cacheFile(resource)
        if (!file.isFile) return@withContext null
        try {
            currentCoroutineContext().ensureActive()
            // Checking the length first avoids reading an oversized file into memory.
            if (file.length() > configuration.maximumFileSize) {
                throw IOException("Audio cache too large")
            }
            validate(file.readBytes())
            currentCoroutineContext().ensureActive()
            file
        } catch (error: Exception) {
            // ensureActive inside the try throws CancellationException, which this catch also
            // receives; rethrowing here keeps a cancelled check from deleting a valid file.
            currentCoroutineContext().ensureActive()
            file.delete()
            null
        }
    }

    suspend fun fetch(resource: DictionaryAudioResource, networkAllowed: () -> Boolean): File? =
        withContext(Dispatchers.IO) {
        currentCoroutineContext().ensureActive()
        if (!configuration.enabled || !networkAllowed()) return@withContext null
        val bytes = download(resource)
        currentCoroutineContext().ensureActive()
        validate(bytes)
        currentCoroutineContext().ensureActive()
        // Permission is asked again because it can change while the download runs.
        if (!networkAllowed()) return@withContext null
        val destination = cacheFile(resource)
        val directory = destination.parentFile ?: throw IOException("Invalid audio cache path")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Cannot create audio cache")
        }
        // Creating the temporary file in the target directory keeps the move on one filesystem,
        // which ATOMIC_MOVE needs.
        val temporary = File.createTempFile("audio-", ".partial", directory)
        var moved = false
        try {
            temporary.outputStream().use { it.write(bytes) }
            currentCoroutineContext().ensureActive()
            // Returning null here still runs the finally block, so the partial file is removed.
            if (!networkAllowed()) return@withContext null
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            moved = true
            destination
        } finally {
            // The temporary file is deleted on every exit except a completed move.
            if (!moved) temporary.delete()
        }
    }

    private fun validate(bytes: ByteArray) {
        // A file is rejected if it is 32 bytes or smaller, exceeds the limit, or lacks the fixed
        // four-byte header; validateAudio runs only after these checks pass.
        if (
            bytes.size <= 32 ||
            bytes.size > configuration.maximumFileSize ||
            !bytes.copyOfRange(0, 4).contentEquals(byteArrayOf(0x54, 0x43, 0x45, 0x4e))
        ) {
            throw IOException("Invalid encrypted audio")
        }
        validateAudio(bytes)
    }
}
