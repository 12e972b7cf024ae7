/*
 * Lazily builds a single Coil ImageLoader and hands the same instance to every caller. Its HTTP
 * client follows no redirects and adds the media session interceptor. Its components add the
 * session cache bypass, a GIF-capable decoder picked by API level, and video frame decoding.
 */
package ru.norvator.app.ui

import android.content.Context
import android.os.Build
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.VideoFrameDecoder
import okhttp3.OkHttpClient
import ru.norvator.app.core.NorvaTorMediaSessionInterceptor

object NorvaTorImageLoaders {
    @Volatile private var shared: ImageLoader? = null

    fun get(context: Context): ImageLoader {
        // The volatile read skips the lock once the loader exists; the second check inside the
        // lock stops two threads from each building a loader.
        return shared ?: synchronized(this) {
            shared ?: ImageLoader.Builder(context.applicationContext)
                .okHttpClient(
                    OkHttpClient.Builder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .addInterceptor(NorvaTorMediaSessionInterceptor(context))
                        .build()
                )
                .components {
                    add(SessionCacheBypassInterceptor)
                    // ImageDecoderDecoder needs API 28, so older devices use GifDecoder instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
                    else add(GifDecoder.Factory())
                    add(VideoFrameDecoder.Factory())
                }
                .crossfade(true)
                .build()
                .also { shared = it }
        }
    }
}
