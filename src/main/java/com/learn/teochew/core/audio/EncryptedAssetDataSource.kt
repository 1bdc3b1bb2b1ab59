/*
 * Serves decrypted dictionary audio to Media3 players. open loads and decrypts the whole clip into
 * memory, read copies slices from it, and close releases it. Two URI schemes are handled: asset
 * for bundled audio and audio-cache for files under the app's OSSAudio cache folder. The Factory
 * gives each player a fresh instance.
 */
package com.learn.teochew.core.audio

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.learn.teochew.core.security.SecureResources
import java.io.File
import java.io.IOException
import kotlin.math.min

/**
 * ExoPlayer 使用的加密字典音频数据源。
 *
 * 音频在打开时整体解密并读入内存。
 */
class EncryptedAssetDataSource(
    private val context: Context,
) : BaseDataSource(/* isNetwork = */ false) {
    class Factory(
        private val context: Context,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = EncryptedAssetDataSource(context)
    }

    private var uri: Uri? = null
    private var data: ByteArray? = null
    private var position = 0
    private var bytesRemaining = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val bytes = try {
            when (dataSpec.uri.scheme) {
                "asset" -> SecureResources.loadSecureAudio(
                    context,
                    dataSpec.uri.path?.removePrefix("/") ?: throw IOException("无效的资源路径"),
                )
                "audio-cache" -> loadCachedAudio(dataSpec.uri)
                else -> throw IOException("不支持的音频来源")
            }
        } catch (exception: Exception) {
            // Every load or decrypt failure, including the IOExceptions thrown above, is rewrapped
            // with one message.
            throw IOException("音频解密失败", exception)
        }
        // A position equal to the size is allowed and leaves zero readable bytes.
        if (dataSpec.position > bytes.size) {
            throw IOException("请求位置超出音频长度")
        }
        data = bytes
        position = dataSpec.position.toInt()
        // With an unset length the rest of the clip is served. Otherwise the requested length is
        // clamped to what remains, so position 40 with length 200 on a 100-byte clip gives 60.
        bytesRemaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            bytes.size - position
        } else {
            min(dataSpec.length, (bytes.size - position).toLong()).toInt()
        }
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining.toLong()
    }

    private fun loadCachedAudio(uri: Uri): ByteArray {
        val segments = uri.pathSegments
        // Only a host-less URI with no query or fragment is accepted, and its path must be two
        // safe segments followed by a .tcaudio file name.
        val valid = uri.host.isNullOrEmpty() && uri.query == null && uri.fragment == null &&
            segments.size == 3 &&
            isAudioPathSegment(segments[0]) &&
            isAudioPathSegment(segments[1]) &&
            segments[2].matches(Regex("[A-Za-z0-9_-]+\\.tcaudio"))
        if (!valid) throw IOException("无效的音频缓存路径")

        val root = File(context.cacheDir, "OSSAudio").canonicalFile
        // Canonical paths together with the prefix check below keep the file inside the cache
        // root, and oversized files are rejected before being read into memory.
        val file = File(root, segments.joinToString("/")).canonicalFile
        if (
            !file.path.startsWith(root.path + File.separator) ||
            !file.isFile ||
            file.length() > 20971520L
        ) {
            throw IOException("无效的音频缓存")
        }
        return SecureResources.decrypt(file.readBytes())
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT
        // This returns end of input after close, once data has been cleared.
        val source = data ?: return C.RESULT_END_OF_INPUT
        val bytesRead = min(length, bytesRemaining)
        source.copyInto(buffer, offset, position, position + bytesRead)
        position += bytesRead
        bytesRemaining -= bytesRead
        bytesTransferred(bytesRead)
        return bytesRead
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        data = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
