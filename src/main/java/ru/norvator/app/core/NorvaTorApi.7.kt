package ru.norvator.app.core

import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.runtime.NorvaTorCrashReporter

class NorvaTorApi {
    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check and becomes a
     * NorvaTorApiException. Every host contacted is then the one checked by requireAllowed.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val endpointPolicy = NorvaTorEndpointPolicy("https://messenger.example")

    internal suspend fun requestArray(
        path: String,
        method: String,
        token: String?,
    ): JSONArray {
        val response = execute(path = path, method = method, token = token)
        // A blank body, such as an empty 2xx reply, becomes an empty array instead of a JSON parse
        // error.
        return if (response.isBlank()) JSONArray() else JSONArray(response)
    }

    private suspend fun requestArrayUrl(
        url: String,
        token: String? = null,
    ): JSONArray {
        val response = execute(url = url, method = "GET", token = token)
        return if (response.isBlank()) JSONArray() else JSONArray(response)
    }

    internal suspend fun requestWithoutBody(
        path: String,
        method: String,
        token: String? = null,
    ) {
        execute(path = path, method = method, token = token)
    }

    private suspend fun requestMultipartObject(
        path: String,
        method: String,
        token: String? = null,
        body: JSONObject,
        files: List<MultipartUpload>,
    ): JSONObject {
        val response = executeMultipart(
            path = path,
            method = method,
            token = token,
            body = body,
            files = files,
        )
        return if (response.isBlank()) JSONObject() else JSONObject(response)
    }

    private suspend fun execute(
        path: String? = null,
        url: String? = null,
        method: String,
        token: String? = null,
        body: JSONObject? = null,
        purpose: NorvaTorEndpointPolicy.Purpose = NorvaTorEndpointPolicy.Purpose.ApiRequest,
    ): String = withContext(Dispatchers.IO) {
        // A non-blank url takes precedence and path is ignored. Otherwise path must be non-null,
        // or requireNotNull throws before any request is made.
        val resolvedUrl =
            if (!url.isNullOrBlank()) {
                url
            } else {
                "${bootstrap().apiBaseUrl}${requireNotNull(path)}"
            }
        // The policy check runs before the request is built, so a rejected URL is never sent or
        // logged.
        endpointPolicy.requireAllowed(resolvedUrl, purpose)
        val request = Request.Builder()
            .url(resolvedUrl)
            .header("Accept", "application/json")
            .header("Origin", "https://messenger.example")
            .header("X-NorvaTor-Platform", "mobile")
            .apply {
                if (!token.isNullOrBlank()) {
                    header("Authorization", token)
                }
                val safeBody = body
                if (safeBody != null) {
                    header("Content-Type", "application/json")
                    method(method, safeBody.toString().toRequestBody("application/json".toMediaType()))
                } else {
                    // OkHttp rejects POST, PUT and PATCH without a body, so these get an empty
                    // one. Other methods, such as GET, must have none.
                    when (method) {
                        "POST", "PUT", "PATCH" -> method(method, ByteArray(0).toRequestBody(null))
                        else -> method(method, null)
                    }
                }
            }
            .build()
        // Logs keep only host and path, dropping the scheme and query string. If the URL cannot be
        // parsed, the full string is logged instead.
        val safeUrlForLogs = runCatching {
            val parsed = URL(resolvedUrl)
            "${parsed.host}${parsed.path}"
        }.getOrDefault(resolvedUrl)
        NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs")

        try {
            // The body is read before the status check so an error reply can supply its message.
            // use closes the response on every path.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs -> HTTP ${response.code}")
                    throw NorvaTorApiException(
                        parseErrorMessage(text, response.code),
                        response.code,
                        text.ifBlank { null },
                    )
                }
                NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs -> HTTP ${response.code}")
                return@withContext text
            }
        } catch (e: IOException) {
            NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            throw e
        }
    }

    private suspend fun executeMultipart(
        path: String,
        method: String,
        token: String? = null,
        body: JSONObject,
        files: List<MultipartUpload>,
    ): String = withContext(Dispatchers.IO) {
        val resolvedUrl = bootstrap().apiBaseUrl + path
        endpointPolicy.requireAllowed(resolvedUrl, NorvaTorEndpointPolicy.Purpose.ApiRequest)
        val safeUrlForLogs = runCatching {
            val parsed = URL(resolvedUrl)
            "${parsed.host}${parsed.path}"
        }.getOrDefault(resolvedUrl)
        NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs multipart")

        // The JSON payload always comes first as payload_json, followed by one part per upload in
        // list order. An unparseable contentType gives that part no media type.
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("payload_json", body.toString())
            .apply {
                files.forEach { upload ->
                    addFormDataPart(
                        upload.fieldName,
                        upload.fileName,
                        upload.file.asRequestBody(upload.contentType.toMediaTypeOrNull()),
                    )
                }
            }
            .build()

        val request = Request.Builder()
            .url(resolvedUrl)
            .method(method, multipartBody)
            .header("Accept", "application/json")
            .header("Origin", "https://messenger.example")
            .header("X-NorvaTor-Platform", "mobile")
            .apply {
                if (token != null) {
                    header("Authorization", token)
                }
            }
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs multipart -> HTTP ${response.code}")
                    throw NorvaTorApiException(
                        parseErrorMessage(text, response.code),
                        response.code,
                        text.ifBlank { null },
                    )
                }
                NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs multipart -> HTTP ${response.code}")
                return@withContext text
            }
        } catch (e: Exception) {
            NorvaTorCrashReporter.log("api", "$method $safeUrlForLogs multipart failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            throw e
        }
    }

    /**
     * The message is taken from "message", then "error", then a generic text with the status code.
     * A body that is not JSON also gets the generic text.
     */
    private fun parseErrorMessage(body: String, statusCode: Int): String {
        if (body.isBlank()) {
            return "Не удалось выполнить запрос (HTTP $statusCode)."
        }
        return runCatching {
            val json = JSONObject(body)
            json.optString("message").ifBlank {
                json.optString("error").ifBlank { "Request failed with HTTP $statusCode" }
            }
        }.getOrElse {
            "Request failed with HTTP $statusCode"
        }
    }

    /**
     * src falls back from the gif's src to proxySrc to url, skipping blank values. proxySrc is
     * always the gif's url.
     */
    private fun parseTenorSticker(json: JSONObject): NorvaTorGuildSticker {
        val gif = parseTenorGif(json)
        val sticker = NorvaTorGuildSticker(
            id = "tenor:${gif.id}",
            source = "tenor",
            title = gif.title?.takeIf { it.isNotBlank() } ?: "Sticker",
            description = gif.title,
            keywords = emptyList(),
            kind = 4,
            src = gif.src.takeIf { it.isNotBlank() }
                ?: gif.proxySrc.takeIf { it.isNotBlank() }
                ?: gif.url,
            proxySrc = gif.url,
            sourceId = gif.id,
            width = gif.width,
            height = gif.height,
        )
        return sticker
    }

    /**
     * The exact language tag wins if supported. Otherwise language and country are mapped. For
     * example, "es-MX" becomes "es-ES", "de-AT" becomes "de", and "pt-PT" becomes "en-US" because
     * plain "pt" is not in the set.
     */
    private fun tenorLocale(): String {
        val locale = Locale.getDefault()
        val raw = locale.toLanguageTag().takeIf { it.isNotBlank() }
        val language = locale.language.orEmpty().lowercase()
        val country = locale.country.orEmpty().uppercase()
        val supported = setOf(
            "ar",
            "bg",
            "cs",
            "da",
            "de",
            "el",
            "en-GB",
            "en-US",
            "es-ES",
            "es-419",
            "fi",
            "fr",
            "he",
            "hi",
            "hr",
            "hu",
            "id",
            "it",
            "ja",
            "ko",
            "lt",
            "nl",
            "no",
            "pl",
            "pt-BR",
            "ro",
            "ru",
            "sv-SE",
            "th",
            "tr",
            "uk",
            "vi",
            "zh-CN",
            "zh-TW",
        )
        if (raw != null && raw in supported) return raw
        return when {
            language == "ru" -> "ru"
            language == "uk" -> "uk"
            language == "en" && country == "GB" -> "en-GB"
            language == "en" -> "en-US"
            language == "pt" && country == "BR" -> "pt-BR"
            // For a UN M.49 region such as 419, Locale.country holds the digits, so this matches
            // "es-419".
            language == "es" && country == "419" -> "es-419"
            language == "es" -> "es-ES"
            language == "sv" -> "sv-SE"
            language == "zh" && country == "TW" -> "zh-TW"
            language == "zh" -> "zh-CN"
            // This catches the supported entries that are a bare language code. Anything left
            // defaults to "en-US".
            language in supported -> language
            else -> "en-US"
        }
    }
}
