// Stands in for the whole backend on this machine: binds 127.0.0.1:443 over TLS and answers for the
// hosts the app names (app.example, chat.example, voice.example; stubs/hosts maps
// them here). `main` is the README's start command; tests start it in-process with StubServer().start().
package ru.norvator.stub

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import okhttp3.Protocol
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val port: Int = 443) : Closeable {
    val state = StubState()
    val gateway = StubGateway(state).also { state.gateway = it }
    private val server = MockWebServer()

    fun start(): StubServer {
        server.useHttps(StubTls.serverCertificates().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = StubApi(state)
        // Binds where the hosts file (stubs/hosts, or -Dstub.hosts) points the app's hosts.
        server.start(InetAddress.getByName(StubTls.hosts.first()), port)
        return this
    }

    /** Drops every gateway socket at once, as a network loss would. */
    fun dropGatewaySockets() = gateway.dropSockets()

    /** Turns on the TOTP second factor for an account (the app offers no screen for it) and returns the secret. */
    fun enableTotp(email: String): ByteArray = synchronized(state.lock) {
        val user = state.users.values.first { it.email == email.lowercase() }
        ByteArray(20).also { java.security.SecureRandom().nextBytes(it); user.totpSecret = it }
    }

    fun totpCode(secret: ByteArray): String = state.totpCode(secret)

    /** Opens a QR sign-in request as the web app would, and returns its id for GET /auth/qr/{id}. */
    fun createQrLogin(userAgent: String = "NorvaTor Web", clientIp: String = "127.0.0.1"): String = synchronized(state.lock) {
        val id = state.hex(16)
        state.qrLogins[id] = JSONObject().put("id", id).put("status", "pending").put("code", state.hex(3).uppercase())
            .put("user_agent", userAgent).put("platform", "web").put("client_ip", clientIp).put("totp_required", false)
        id
    }

    /** Publishes an APK under /media/updates/ and its manifest at /api/v1/mobile/android/update. */
    fun publishUpdate(apk: ByteArray, versionCode: Int, versionName: String, notes: List<String> = emptyList(), mandatory: Boolean = false) =
        synchronized(state.lock) {
            val path = "/media/updates/norvator-$versionName.apk"
            state.media[path] = "application/vnd.android.package-archive" to apk
            state.update = JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("apk_url", "https://app.example$path").put("notes", JSONArray(notes)).put("mandatory", mandatory)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        }

    override fun close() {
        gateway.dropSockets()
        server.shutdown()
    }
}

/**
 * Starts the stub until Ctrl-C. -Dstub.update.apk=FILE (with -Dstub.update.versionCode and
 * -Dstub.update.versionName) publishes that APK as an update.
 */
fun main() {
    val server = StubServer().start()
    System.getProperty("stub.update.apk")?.let { path ->
        server.publishUpdate(File(path).readBytes(), System.getProperty("stub.update.versionCode", "2").toInt(), System.getProperty("stub.update.versionName", "2.0"))
    }
    println("[stub] NorvaTor stand-in on https://127.0.0.1:443 for ${StubTls.hosts.joinToString()}; trust store target/stub-tls/truststore.p12. Ctrl-C stops it.")
    Thread.currentThread().join()
}
