package app.loader

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri
import coil.request.Options

/**
 * A loader that converts an android.resource [Uri] naming a resource by type and name
 * to one naming it by id.
 */
class ResourceUriLoader : DataLoader<Uri, Uri> {

  fun isValidResourceUri(data: Uri): Boolean {
    if (ContentResolver.SCHEME_ANDROID_RESOURCE != data.scheme) {
      return false
    }
    val authority = data.authority
    return if (authority.isNullOrBlank()) {
      false
    } else data.pathSegments.size == 2

  }

  override fun load(data: Uri, options: Options): Uri? {
    if (!isValidResourceUri(data)) {
      return null
    }

    val authority = data.authority ?: ""
    val resources: Resources =
      options.context.packageManager.getResourcesForApplication(authority)
    val pathSegments = data.pathSegments
    val resourceType = pathSegments[0]
    val resourceName = pathSegments[1]
    val id = resources.getIdentifier(resourceName, resourceType, authority)
    // getIdentifier returns 0 when nothing matches, as for package/drawable/missing, and that case
    // is raised as an exception rather than returned as null.
    if (id == 0) {
      throw IllegalStateException("Invalid android.resource URI: $data")
    } else {
      return Uri.parse(
        ContentResolver.SCHEME_ANDROID_RESOURCE +
          "://"
          + authority
          + "/"
          + id
      )
    }
  }
}
