package app.loader

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import coil.request.Options

/**
 * A loader that converts resource ids to android.resource [Uri]s of the current package.
 */
class ResourceIdLoader : DataLoader<Int, Uri> {

  fun isValidResourceId(data: Int, context: Context): Boolean {

    // getResourceEntryName throws NotFoundException for an unknown id, and the catch turns that
    // into false.
    return try {
      context.resources.getResourceEntryName(data) != null
    } catch (e: Resources.NotFoundException) {
      false
    }
  }

  fun toResourceUri(data: Int, options: Options): Uri? {
    if (!isValidResourceId(data, options.context)) {
      return null
    }

    return Uri.parse(
      ContentResolver.SCHEME_ANDROID_RESOURCE +
        "://"
        + options.context.packageName
        + "/"
        + data
    )
  }

  override fun load(data: Int, options: Options): Uri? = toResourceUri(data, options)
}
