// Registered with surefire (pom.xml): makes the stub's certificate and trust store before the first test,
// since the app's first HTTPS call (at its start, before a test starts the stub) fixes the JVM's trust.
package ru.norvator.stub

import org.junit.runner.notification.RunListener

class StubTlsListener : RunListener() {
    init {
        StubTls.serverCertificates()
    }
}
