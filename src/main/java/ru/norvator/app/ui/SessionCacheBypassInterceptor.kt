/*
 * A Coil interceptor that checks each image request's data against the media access policy before
 * the request runs.
 */
package ru.norvator.app.ui

import coil.intercept.Interceptor
import coil.request.CachePolicy
import coil.request.ImageResult
import ru.norvator.app.core.NorvaTorMediaAccessPolicy

// Media that needs a session is never kept in the memory or disk cache.
internal object SessionCacheBypassInterceptor : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        // A new policy with a fixed base address is made on every request.
        val policy = NorvaTorMediaAccessPolicy("https://app.example")
        // The data is checked in string form; caching is turned off only for this one request.
        return if (policy.requiresSession(request.data.toString())) {
            chain.proceed(
                request.newBuilder()
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .diskCachePolicy(CachePolicy.DISABLED)
                    .build()
            )
        } else {
            chain.proceed(request)
        }
    }
}
