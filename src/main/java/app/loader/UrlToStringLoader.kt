package app.loader

import jf.v_2
import n2.m_2

class UrlToStringLoader : DataLoader<v_2, String> {

  /**
   * Never null; the result is whatever toString returns.
   */
  override fun load(data: v_2, options: m_2): String? = data.toString()

}
