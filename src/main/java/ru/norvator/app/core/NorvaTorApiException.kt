/*
 * An IOException for failed API calls that keeps the status code and the optional response body.
 */
package ru.norvator.app.core

import java.io.IOException

class NorvaTorApiException(
  override val message: String,
  val statusCode: Int,
  val body: String?,
) : IOException(message)
