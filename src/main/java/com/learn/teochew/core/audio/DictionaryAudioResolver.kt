/*
 * Maps a dictionary audio resource to a playable source by trying the requested accent first and
 * then its default-accent fallback. For each candidate it checks the bundled predicate, then the
 * store's cache, and then a network fetch. It returns the first hit, with isFallback set when the
 * fallback answered. Offline signals reach the caller at most once per resolve call, and null
 * means no candidate yielded audio.
 */
package com.learn.teochew.core.audio

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class DictionaryAudioResolver(
    private val store: OssAudioStore,
    private val bundled: (DictionaryAudioResource) -> Boolean,
) {
    data class Result(val source: DictionaryAudioSource, val isFallback: Boolean)

    /**
     * This checks only the requested resource and never its fallback, so isFallback is always
     * false here.
     */
    fun bundledResult(resource: DictionaryAudioResource): Result? =
        bundled(resource).takeIf { it }?.let { Result(DictionaryAudioSource.Asset(resource.assetPath), false) }

    suspend fun resolve(
        resource: DictionaryAudioResource,
        isNetworkUnavailable: () -> Boolean = { false },
        onNetworkUnavailable: () -> Unit = {},
        networkAllowed: () -> Boolean,
    ): Result? {
        // 内置包在离线状态下也必须优先生效。缓存和网络获取只作为后续补充路径。
        var notifiedOffline = false
        // This guards onNetworkUnavailable so that repeated offline detections across both
        // candidates notify only once.
        fun markOffline() {
            if (!notifiedOffline) {
                notifiedOffline = true
                onNetworkUnavailable()
            }
        }

        // Index 0 is the requested resource and index 1 is its fallback. A default-accent resource
        // has no fallback, so the loop runs once.
        for ((index, candidate) in listOfNotNull(resource, resource.fallback).withIndex()) {
            currentCoroutineContext().ensureActive()
            if (bundled(candidate)) return Result(DictionaryAudioSource.Asset(candidate.assetPath), index > 0)
            store.cached(candidate)?.let {
                return Result(DictionaryAudioSource.Cached(it), index > 0)
            }
            // This skips the fetch for this candidate when offline, but the fallback's bundled and
            // cached checks still run.
            if (store.configuration.enabled && networkAllowed() && isNetworkUnavailable()) {
                markOffline()
                continue
            }
            try {
                store.fetch(candidate, networkAllowed)?.let {
                    currentCoroutineContext().ensureActive()
                    return Result(DictionaryAudioSource.Cached(it), index > 0)
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (failure: AudioNetworkException) {
                currentCoroutineContext().ensureActive()
                if (networkAllowed() && failure.indicatesUnavailableNetwork(isNetworkUnavailable())) {
                    markOffline()
                }
            } catch (failure: Exception) {
                currentCoroutineContext().ensureActive()
                // OSS 错误不影响可用的 Teochew 后备或基础发音。
            }
        }
        return null
    }
}
