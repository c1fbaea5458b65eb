/*
 * Parses any string into a Uri, so this loader never returns null.
 */
package app.loader

import android.net.Uri
import coil.request.Options

class StringToUriLoader : DataLoader<String, Uri> {

  override fun load(data: String, options: Options): Uri? {

    return Uri.parse(data)
  }
}
