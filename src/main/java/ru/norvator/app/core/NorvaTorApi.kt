package ru.norvator.app.core

import okhttp3.OkHttpClient
import org.json.JSONObject
import ru.norvator.app.push.NorvaTorPushTarget
import ru.norvator.app.runtime.NorvaTorCrashReporter
import kotlinx.coroutines.delay

class NorvaTorApi {
    @Volatile
    private var cachedBootstrap: NorvaTorBootstrap? = null
    @Volatile
    private var cachedLocalGifs: List<NorvaTorTenorGif>? = null
    /**
     * Redirects are not followed, so a 3xx response comes back as-is and a request never moves to
     * a host other than the one it was built for.
     */
    private val httpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    internal val endpointPolicy = NorvaTorEndpointPolicy("https://app.example")

    private fun fallbackBootstrap(): NorvaTorBootstrap {
        return NorvaTorBootstrap(
            apiBase = "https://app.example/api/v1",
            mediaBase = "https://app.example/media",
            gatewayUrl = "https://app.example".replaceFirst("https://", "wss://") + "/gateway?v=1",
            webAppUrl = "https://app.example",
            voiceEnabled = true
        )
    }

    suspend fun bootstrap(forceRefresh: Boolean = false): NorvaTorBootstrap {
        // A cached value, including the fallback, is returned until forceRefresh is passed.
        cachedBootstrap?.takeIf { !forceRefresh }?.let { return it }
        // Two attempts in total. The 450 ms pause comes only between them, so the fallback follows
        // the second failure at once.
        repeat(2) { attempt ->
            try {
                val json = requestObject(url = bootstrapUrl, method = "GET")
                val endpoints = json.getJSONObject("endpoints")
                val features = json.getJSONObject("features")
                // A missing value gives 25. Values are clamped, so 0 becomes 1 and 50000 becomes
                // 10240.
                val attachmentMaxSizeMb = json.optInt("attachment_max_size_mb", 25)
                    .coerceIn(1, 10_240)
                val nativePush = json.optJSONObject("native_push")
                // A missing native_push object gives enabled false, null provider and environment,
                // and an empty id list.
                val nativePushEnabled = NorvaTorPushTarget("ru.norvator.app", "production").enabledByBootstrap(
                    true,
                    nativePush?.optBoolean("enabled") == true,
                    nativePush?.optString("provider"),
                    nativePush?.optString("environment"),
                    nativePush?.optJSONArray("app_ids")
                        ?.let { ids -> (0 until ids.length()).map { ids.optString(it) } }
                        .orEmpty(),
                )
                // Any missing key or endpoint rejected by the policy throws here and counts as a
                // failed attempt.
                val bootstrap = NorvaTorBootstrap(
                    // Every endpoint has to pass the endpoint policy before it is used.
                    apiBase = "${endpointPolicy.requireAllowed(
                        endpoints.getString("api"), NorvaTorEndpointPolicy.Purpose.ApiBase
                    ).trimEnd('/')}/v1",
                    mediaBase = endpointPolicy.requireAllowed(
                        endpoints.getString("media"), NorvaTorEndpointPolicy.Purpose.Media
                    ).trimEnd('/'),
                    gatewayUrl = endpointPolicy.requireAllowed(
                        endpoints.getString("gateway"), NorvaTorEndpointPolicy.Purpose.Gateway
                    ),
                    webAppUrl = endpointPolicy.requireAllowed(
                        endpoints.getString("webapp"), NorvaTorEndpointPolicy.Purpose.WebApp
                    ),
                    voiceEnabled = features.optBoolean("voice_enabled", false),
                    nativePushEnabled = nativePushEnabled,
                    fromServer = true,
                    attachmentMaxSizeMb = attachmentMaxSizeMb,
                )
                // The cache is written only once every field has parsed.
                return bootstrap.also { cachedBootstrap = it }
            } catch (error: Exception) {
                NorvaTorCrashReporter.log("api", "bootstrap attempt ${attempt + 1} failed: ${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                if (attempt == 0) delay(450L)
            }
        }
        val fallback = fallbackBootstrap()
        NorvaTorCrashReporter.log("api", "bootstrap fallback -> configured application origin")
        cachedBootstrap = fallback
        return fallback
    }

    /**
     * The email is trimmed but the password is sent exactly as typed, and register does the same.
     */
    suspend fun login(email: String, password: String): NorvaTorLoginResult {
        val json = requestObject(
            path = "/auth/login",
            method = "POST",
            body = JSONObject()
                .put("email", email.trim())
                .put("password", password),
        )
        // Without mfa the response must carry token and user_id, or getString throws.
        return if (json.optBoolean("mfa", false)) {
            NorvaTorLoginResult.MfaRequired(
                ticket = json.optString("ticket"),
                totpAvailable = json.optBoolean("totp", false),
                smsAvailable = json.optBoolean("sms", false),
                webAuthnAvailable = json.optBoolean("webauthn", false),
            )
        } else NorvaTorLoginResult.Success(
            token = json.getString("token"),
            userId = json.getString("user_id"),
        )
    }

    suspend fun loginTotp(ticket: String, code: String): NorvaTorLoginResult.Success {
        val json = requestObject(
            path = "/auth/login/mfa/totp",
            method = "POST",
            body = JSONObject()
                .put("ticket", ticket)
                .put("code", code.trim()),
        )
        return NorvaTorLoginResult.Success(
            token = json.getString("token"),
            userId = json.getString("user_id"),
        )
    }

    suspend fun inspectQrLogin(token: String, id: String): JSONObject =
        requestObject("/auth/qr/$id", method = "GET", token = token)

    suspend fun decideQrLogin(
        token: String,
        id: String,
        approved: Boolean,
        totpCode: String? = null,
    ) {
        requestObject(
            "/auth/qr/$id/decide",
            method = "POST",
            token = token,
            body = JSONObject().put("approved", approved).apply {
                // A blank code is left out rather than sent empty.
                if (!totpCode.isNullOrBlank()) put("totp_code", totpCode.trim())
            }
        )
    }

    suspend fun requestPasswordReset(email: String) {
        requestObject(
            path = "/auth/forgot",
            method = "POST",
            body = JSONObject().put("email", email.trim()),
        )
    }

    suspend fun register(request: NorvaTorRegisterRequest): NorvaTorLoginResult.Success {
        val json = requestObject(
            path = "/auth/register",
            method = "POST",
            body = JSONObject()
                .put("email", request.email.trim())
                .put("username", request.username.trim())
                .put("global_name", request.globalName.trim())
                .put("password", request.password)
                .put("date_of_birth", request.dateOfBirth.trim())
                .put("consent", request.consent)
                .apply {
                    // The beta code is sent only when non-blank.
                    if (!request.betaCode.isNullOrBlank()) {
                        put("beta_code", request.betaCode.trim())
                    }
                },
        )
        return NorvaTorLoginResult.Success(
            token = json.getString("token"),
            userId = json.getString("user_id"),
        )
    }

    suspend fun fetchMe(token: String): NorvaTorUser {
        // This may hit the network if no bootstrap is cached yet.
        val bootstrap = bootstrap()
        return parseUser(requestObject("/users/@me", method = "GET", token = token), bootstrap)
    }

    suspend fun fetchFavorites(token: String): JSONObject =
        requestObject("/users/@me/favorites", method = "GET", token = token)

    /**
     * The revision goes with the whole favorites object.
     */
    suspend fun putFavorites(token: String, revision: Long, favorites: JSONObject): JSONObject =
        requestObject(
            "/users/@me/favorites",
            method = "PUT",
            token = token,
            body = JSONObject()
                .put("revision", revision)
                .put("favorites", favorites),
        )
}
