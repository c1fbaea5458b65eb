package app.loader

import android.net.Uri
import coil.request.Options
import java.io.File
import s2.i_2

/**
 * A loader that converts a [Uri] model to a [File].
 */
class UriToFileLoader : DataLoader<Uri, File> {

  /**
   * Returns `true` if the given Uri is for a local file.
   *
   * @param data The URI to check.
   */
  fun isLocalFileUri(data: Uri): Boolean {
    // Such a Uri is rejected before the scheme is checked.
    if (i_2.r(data)) {
      return false
    }
    var path = data.scheme
    // Only a "file" scheme or no scheme is accepted.
    if (path != null && path != "file") {
      return false
    }
    path = data.path
    // The path must be absolute.
    return if (path != null && path.startsWith('/')) {
      null != i_2.i(data)
    } else false
  }

  override fun load(data: Uri, options: Options): File? {
    if (!isLocalFileUri(data)) {
      return null
    }
    var path = data
    if (data.scheme != null) {
      // Removes the scheme.
      path = data.buildUpon().scheme(null).build()
    }
    // The decoded path, so spaces and non-ASCII names name the real file.
    return File(path.path!!)

  }
}
