package app.loader

import android.net.Uri
import n2.m_2

class StringToUriLoader : DataLoader<String, Uri> {

  override fun load(data: String, options: m_2): Uri? {

    // Never null; the string is not checked, so a malformed one still yields a Uri.
    return Uri.parse(data)
  }
}
