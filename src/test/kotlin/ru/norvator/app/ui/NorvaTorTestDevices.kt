package ru.norvator.app.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Another app's files as its content provider hands them out (content://test.files/NAME), for
 * Robolectric.setupContentProvider(TestFilesProvider::class.java, "test.files").
 */
class TestFilesProvider : ContentProvider() {
    companion object {
        private val root: File by lazy { Files.createTempDirectory("shared-files").toFile() }

        fun file(name: String, text: String): Uri {
            File(root, name).writeText(text)
            return Uri.parse("content://test.files/$name")
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/plain"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/**
 * The microphone on the host: MediaRecorder keeps Robolectric's states, and stopping leaves the
 * recorded bytes (silence) in the file the app named, as a device's recorder does.
 */
@Implements(MediaRecorder::class)
class ShadowMicrophoneRecorder : ShadowMediaRecorder() {
    @Implementation
    public override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(256))
    }
}
