/*
 * Turns Android share intents into one observable draft of shared text plus imported attachment
 * copies, published through the draft StateFlow. receive validates the intent synchronously, then
 * copies files on a background IO scope and publishes the result on the main thread. A generation
 * counter and the session token captured at receive time let consume, dismiss, bindSession and
 * newer shares invalidate imports still in flight. Stale results are deleted instead of published.
 * canAdopt and isCurrentSession limit use of the draft to the session that received it.
 */
package ru.norvator.app.core

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.norvator.app.ui.l10n

object NorvaTorIncomingShare {
  /**
   * SupervisorJob keeps one failed import from cancelling the scope, so later shares can still
   * launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // Bumped on every new share, consume or dismiss so that stale imports discard their results.
  private val generation = AtomicLong()
  // Session token that was active when the current share was received.
  private var ownerToken: String? = null
  private val _draft = MutableStateFlow<NorvaTorIncomingDraft?>(null)
  val draft: StateFlow<NorvaTorIncomingDraft?> = _draft.asStateFlow()

  /**
   * Returns false only for non-send actions; every send intent yields a draft, possibly carrying
   * an error.
   */
  fun receive(context: Context, intent: Intent): Boolean {
    if (intent.action !in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return false
    val appContext = context.applicationContext
    // Files from the previous draft are deleted before it is replaced, since nothing references
    // them afterwards.
    _draft.value?.let { deleteOwned(appContext, it.files) }
    // Captured here so the background import can detect a later receive, consume or dismiss.
    val currentGeneration = generation.incrementAndGet()
    val draftId = UUID.randomUUID().toString()
    val currentOwner = NorvaTorSessionStore(appContext).readToken()
    ownerToken = currentOwner
    val parsed = runCatching {
      // EXTRA_TEXT wins; the first clip item's text is the fallback, and without either the text
      // is empty.
      val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        .orEmpty()
      val uris = mutableListOf<Uri>()
      if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
        val extras = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        }
        uris += extras.orEmpty()
      } else {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
        uri?.let(uris::add)
      }
      // Clip data URIs are added on top of EXTRA_STREAM; distinct below collapses a URI supplied
      // both ways, so one stream repeated as a clip item counts as one file.
      intent.clipData?.let { clip ->
        for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let(uris::add)
      }
      text to uris.distinct()
    }
    parsed.onSuccess { (text, uris) ->
      val error = when {
        uris.size > 10 ->
          l10n("Можно прикрепить не более 10 файлов.")
        uris.any { it.scheme != ContentResolver.SCHEME_CONTENT } ->
          l10n("Приложение-источник не предоставило доступ к файлу.")
        uris.any { it.authority == appContext.packageName + ".fileprovider" } ->
          l10n("Чтобы переслать вложение NorvaTor, используйте «Переслать» в меню сообщения.")
        uris.any { (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 } ->
          l10n("Приложение-источник не предоставило разрешение на чтение файла.")
        text.length > 20000 ->
          l10n("Текст слишком длинный для одного сообщения.")
        text.isBlank() && uris.isEmpty() ->
          l10n("Не удалось получить текст или файлы.")
        else -> null
      }
      if (error != null) {
        _draft.value = NorvaTorIncomingDraft(id = draftId, error = error)
        return true
      }
      // Published before copying starts so observers can show progress; canAdopt rejects the draft
      // while loading is set.
      _draft.value = NorvaTorIncomingDraft(id = draftId, text = text, loading = true)
      scope.launch {
        val imported = mutableListOf<NorvaTorPendingAttachment>()
        try {
          val settings = NorvaTorApi().bootstrap()
          // Megabytes to bytes, e.g. 25 becomes 26,214,400.
          val maxBytes = settings.attachmentMaxSizeMb * 1024L * 1024L
          for (uri in uris) {
            // Stops copying once superseded; files already copied are deleted in the else branch
            // below.
            if (generation.get() != currentGeneration) break
            imported += NorvaTorAttachments.import(appContext, uri, maxBytes)
          }
          withContext(Dispatchers.Main) {
            // A null captured owner means no session existed at share time, so any current session
            // accepts the result.
            if (
              generation.get() == currentGeneration &&
              (currentOwner == null || currentOwner == NorvaTorSessionStore(appContext).readToken())
            ) {
              _draft.value = NorvaTorIncomingDraft(
                id = draftId,
                text = text,
                files = imported.toList(),
              )
            } else {
              deleteOwned(appContext, imported)
              // Only a session change clears the draft here; if the generation moved on, the newer
              // state is left alone.
              if (generation.get() == currentGeneration) {
                _draft.value = null
                ownerToken = null
              }
            }
          }
        } catch (exc: Exception) {
          // Partial copies are removed before reporting, whether or not this import is still
          // current.
          deleteOwned(appContext, imported)
          withContext(Dispatchers.Main) {
            if (generation.get() == currentGeneration) {
              _draft.value = NorvaTorIncomingDraft(
                id = draftId,
                text = text,
                error = if (exc is IOException) exc.message else
                  l10n("Не удалось прочитать файл. Попробуйте поделиться им ещё раз."),
              )
            }
          }
        }
      }
    }.onFailure {
      // Any exception while reading the extras yields an error draft instead of propagating.
      _draft.value = NorvaTorIncomingDraft(
        id = draftId,
        error = l10n("Приложение-источник передало некорректные данные."),
      )
    }
    return true
  }

  fun bindSession(context: Context) {
    val token = NorvaTorSessionStore(context).readToken()
    // Takes the current token as owner when none is set, otherwise dismisses the draft if the
    // signed-in session differs.
    if (ownerToken == null) ownerToken = token else if (ownerToken != token) dismiss(context)
  }

  fun canAdopt(context: Context, id: String): Boolean {
    val draft = _draft.value ?: return false
    // True only for the same draft id, finished loading, no error, and owned by the session
    // currently signed in.
    return draft.id == id && !draft.loading && draft.error == null &&
      ownerToken != null && ownerToken == NorvaTorSessionStore(context).readToken()
  }

  fun isCurrentSession(context: Context): Boolean =
    ownerToken == null || ownerToken == NorvaTorSessionStore(context).readToken()

  /** The channel prepare bound the current draft to; the view model adopts the draft into it. */
  var preparedChannelId: String? = null
    private set

  /**
   * Binds the finished draft to the chosen channel and hands over to onPrepared, which opens the
   * channel with the draft in its composer; a draft still loading, failed or of another session is
   * left as it is.
   */
  fun prepare(context: Context, channelId: String, onPrepared: () -> Unit) {
    val current = _draft.value ?: return
    if (!canAdopt(context, current.id)) return
    preparedChannelId = channelId
    onPrepared()
  }

  fun consume(id: String) {
    // Clears without deleting files, since the caller now holds the attachments; a mismatched id
    // is ignored.
    if (_draft.value?.id == id) {
      generation.incrementAndGet()
      _draft.value = null
      ownerToken = null
    }
  }

  fun dismiss(context: Context) {
    // Bumped first so an in-flight import discards its copies instead of publishing them.
    generation.incrementAndGet()
    _draft.value?.let { deleteOwned(context, it.files) }
    _draft.value = null
    ownerToken = null
  }

  // Deletes only files that were copied into the app's own attachment cache.
  private fun deleteOwned(context: Context, files: List<NorvaTorPendingAttachment>) {
    val root = File(context.cacheDir, "message-attachments").canonicalFile
    files.forEach {
      // Canonical paths are compared, so only direct children of the cache folder match; nested
      // files are left alone.
      if (it.file.canonicalFile.parentFile == root) it.file.delete()
    }
  }
}
