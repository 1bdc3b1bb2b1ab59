package com.learn.teochew.core.audio

/**
 * The base address is host[:port][/path] without scheme, read from the teochew.audio.base system
 * property; requests always use https.
 */
class OssAudioConfiguration(
    val enabled: Boolean = true,
    val requestTimeoutSeconds: Long = 15,
    val totalTimeoutSeconds: Long = 60,
    // EncryptedAssetDataSource refuses cached files above 20 MiB, so nothing larger is kept.
    val maximumFileSize: Long = 20971520L,
    val cacheVersion: String = "v1",
    private val base: String = System.getProperty("teochew.audio.base", "localhost").trimEnd('/'),
) {
    fun url(resource: DictionaryAudioResource): String =
        "https://$base/$cacheVersion/${resource.relativePath}"
}
