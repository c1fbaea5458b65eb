package app.loader

import java.nio.ByteBuffer
import n2.m_2

/**
 * 【ByteArray】  🔄 转  【ByteBuffer】
 */
class ByteArrayLoader : DataLoader<ByteArray, ByteBuffer> {

  /**
   * Never null; the buffer shares the array, so changes to either show in the other.
   */
  override fun load(data: ByteArray, options: m_2): ByteBuffer? =
    ByteBuffer.wrap(data)


}
