/*
 * OkHttp interceptor that strips Authorization and Cookie from every request, then adds back the
 * stored session token only where the media policy allows. The token is read before and after the
 * call, so a response fetched while the stored session changed is closed and turned into an
 * IOException.
 */
package ru.norvator.app.core

import android.content.Context

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/** Подставляет токен сессии только в запросы вложений доверенного origin; прочие запросы идут без учётных данных. */
class NorvaTorMediaSessionInterceptor(context: Context) : Interceptor {
    private val sessions = NorvaTorSessionStore(context.applicationContext)
    private val policy = NorvaTorMediaAccessPolicy("https://chat.example")
    override fun intercept(chain: Interceptor.Chain): Response {
        // Stripping comes first so that requests the policy rejects never forward caller-supplied
        // credentials.
        val clean = chain.request().newBuilder().removeHeader("Authorization").removeHeader("Cookie")
        if (!policy.requiresSession(chain.request().url)) return chain.proceed(clean.build())
        val token = sessions.readToken() ?: throw IOException("Войдите, чтобы загрузить вложение.")
        val response = chain.proceed(clean.header("Authorization", token).header("Cache-Control", "no-store").build())
        if (sessions.readToken() != token) { response.close(); throw IOException("Аккаунт изменился во время загрузки вложения.") }
        return response
    }
}
