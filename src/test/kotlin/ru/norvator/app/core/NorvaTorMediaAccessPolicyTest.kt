package ru.norvator.app.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NorvaTorMediaAccessPolicyTest {
    private val policy = NorvaTorMediaAccessPolicy("https://chat.example")

    @Test
    fun sessionGoesOnlyToAttachmentPathsOnTheTrustedOrigin() {
        assertTrue(policy.requiresSession("https://chat.example/media/attachments/123/photo.png"))
        assertTrue(policy.requiresSession("https://CHAT.example:443/media/attachments/9/a/b.txt?size=1"))
        listOf(
            "http://chat.example/media/attachments/123/photo.png",
            "https://other.example/media/attachments/123/photo.png",
            "https://chat.example:8443/media/attachments/123/photo.png",
            "https://u:p@chat.example/media/attachments/123/photo.png",
            "https://chat.example/media/attachments/0123/photo.png",
            "https://chat.example/media/attachments/123/",
            "https://chat.example/media/attachments/123456789012345678901/a.png",
            "https://chat.example/media/avatars/1/a.webp",
            "not a url",
        ).forEach { assertFalse(it, policy.requiresSession(it)) }
    }
}
