// Stands in for the backend's public TLS certificate: a self-signed certificate for the app's hosts,
// made on the first stub start and kept in target/stub-tls (never committed), and the trust store
// truststore.p12 (password "changeit") that -Djavax.net.ssl.trustStore points the app's JVM at.
package ru.norvator.stub

import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubTls {
    val hosts = listOf("app.example", "chat.example", "voice.example", "localhost")
    private val dir = File(System.getProperty("stub.tls.dir", "target/stub-tls"))

    fun serverCertificates(): HandshakeCertificates {
        val pem = File(dir, "server.pem")
        val fresh = !pem.isFile
        val held = if (!fresh) HeldCertificate.decode(pem.readText()) else HeldCertificate.Builder()
            .commonName("app.example")
            .apply { hosts.forEach(::addSubjectAlternativeName) }
            .duration(3650, TimeUnit.DAYS)
            .build()
            .also { dir.mkdirs(); pem.writeText(it.certificatePem() + it.privateKeyPkcs8Pem()) }
        val trustStore = File(dir, "truststore.p12")
        if (fresh || !trustStore.isFile) {
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("norvator-stub", held.certificate)
            trustStore.outputStream().use { store.store(it, "changeit".toCharArray()) }
        }
        return HandshakeCertificates.Builder().heldCertificate(held).build()
    }
}
