// Stand-in for the OSS audio server, which cannot be had here: a small HTTPS server that serves the
// encrypted .tcaudio files under its root folder by the path OssAudioConfiguration.url() builds
// (/<cacheVersion>/<folder>/<file>.tcaudio), and 404 for anything else. The build encrypts the plain
// clips under stubs/audio into target/stub-audio and makes its TLS key (target/stub-tls).
package com.learn.teochew.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AudioServerStub(
    private val root: File = File("target/stub-audio"),
    keyStore: File = File("target/stub-tls/server.p12"),
    port: Int = 0,
) {
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)

    /** host:port, the value for the teochew.audio.base setting. */
    val base: String get() = "localhost:${server.address.port}"

    init {
        val password = "changeit".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }, password)
        }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val file = File(root, path)
            val found = exchange.requestMethod == "GET" && path.endsWith(".tcaudio") &&
                path.split('/').none { it == ".." } && file.isFile
            val body = if (found) file.readBytes() else "Not found".toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

/** Runs the stand-in on its own: the optional argument is the port; it prints the base address. */
fun main(args: Array<String>) {
    println("teochew.audio.base=" + AudioServerStub(port = args.firstOrNull()?.toInt() ?: 8443).base)
}
