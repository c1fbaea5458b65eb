/*
 * Converts an OkHttp HttpUrl into its full string form.
 */
package app.loader

import okhttp3.HttpUrl
import coil.request.Options

class UrlToStringLoader : DataLoader<HttpUrl, String> {

  override fun load(data: HttpUrl, options: Options): String? = data.toString()

}
