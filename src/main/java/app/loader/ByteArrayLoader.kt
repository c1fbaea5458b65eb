/*
 * Wraps the byte array in a ByteBuffer that shares the array rather than copying it.
 */
package app.loader

import java.nio.ByteBuffer
import coil.request.Options

/**
 * 【ByteArray】  🔄 转  【ByteBuffer】
 */
class ByteArrayLoader : DataLoader<ByteArray, ByteBuffer> {

  override fun load(data: ByteArray, options: Options): ByteBuffer? =
    ByteBuffer.wrap(data)


}
