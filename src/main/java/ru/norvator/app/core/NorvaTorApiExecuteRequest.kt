package ru.norvator.app.core

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import ru.norvator.app.runtime.NorvaTorCrashReporter

/**
 * Sends one request and returns the body text. Any non-2xx status throws NorvaTorApiException.
 */
internal suspend fun NorvaTorApi.executeRequest(
  url: String?,
  path: String?,
  token: String?,
  method: String,
  purpose: NorvaTorEndpointPolicy.Purpose,
  body: JSONObject?,
): String {
  // An explicit url wins. Otherwise path is appended to the bootstrap base, and a null path gives
  // the base itself.
  val target = url ?: (bootstrap().apiBaseUrl + path.orEmpty())
  // An anonymous GET of the bootstrap URL is checked as a bootstrap request
  endpointPolicy.requireAllowed(
    target,
    if (target == bootstrapUrl && token == null && method == "GET") NorvaTorEndpointPolicy.Purpose.Bootstrap else purpose
  )
  // Only host and path go to the log, never the query
  val safe = try {
    val uri = URL(target)
    "${uri.host}${uri.path}"
  } catch (t: Throwable) {
    target
  }
  NorvaTorCrashReporter.log("api", "$method $safe")
  val connection = (URL(target).openConnection() as HttpURLConnection).apply {
    requestMethod = method
    connectTimeout = 10_000
    readTimeout = 15_000
    doInput = true
    // Redirects are not followed, so any 3xx status ends in the error branch.
    instanceFollowRedirects = false
    setRequestProperty("Accept", "application/json")
    setRequestProperty("Origin", "https://app.example")
    setRequestProperty("X-NorvaTor-Platform", "mobile")
    token?.let { setRequestProperty("Authorization", it) }
    if (body != null) {
      doOutput = true
      setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }
  }
  return try {
    if (body != null) {
      connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
    }
    val status = connection.responseCode
    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
    // errorStream can be null, and then the text is empty.
    val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    if (status !in 200..299) {
      NorvaTorCrashReporter.log("api", "$method $safe -> HTTP $status")
      throw NorvaTorApiException(parseErrorMessage(text, status), status, text.ifBlank { null })
    }
    NorvaTorCrashReporter.log("api", "$method $safe -> HTTP $status")
    text
  } catch (error: Exception) {
    // This also catches the NorvaTorApiException above, so an HTTP error is logged twice.
    NorvaTorCrashReporter.log("api", "$method $safe failed: ${error::class.java.simpleName}: ${error.message.orEmpty()}")
    throw error
  } finally {
    // Runs on success and failure alike.
    connection.disconnect()
  }
}
