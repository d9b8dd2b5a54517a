/*
 * Stand-in for the update feed server (updates.example) and the outlets' listing sites, which
 * can't be had here: an HTTPS server on this machine that serves a folder's files as they are,
 * under the self-signed certificate in the key store that the build makes. The JVM's hosts file
 * (jdk.net.hosts.file) points those hosts at this machine, and its trust store
 * (javax.net.ssl.trustStore) trusts the certificate.
 *
 * Run: java -cp <test class path> stubs.host.FeedServer FOLDER [PORT] [KEYSTORE]
 */
package stubs.host

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class FeedServer(private val folder: File, port: Int, keystore: File, password: String = "jensjens") {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        // A request's path is looked up under the folder, by host when a folder of that name exists.
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':').orEmpty()
            val base = File(folder, host).takeIf { it.isDirectory } ?: folder
            val file = File(base, exchange.requestURI.path).canonicalFile
            val found = file.isFile && file.path.startsWith(base.canonicalPath + File.separator)
            val body = if (found) file.readBytes() else "not found".toByteArray()
            if (found && file.extension == "html") exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            FeedServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 443, File(args.getOrNull(2) ?: "target/jens.p12")).start()
            println("feed server: ${File(args[0]).absolutePath} on port ${args.getOrNull(1) ?: 443}")
        }
    }
}
