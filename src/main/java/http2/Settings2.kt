package http2

/**
 * A set of up to ten settings, each stored under its id. A bit in [present]
 * marks which ids hold a value.
 */
internal class Settings2 {
  private var present = 0
  private val values = IntArray(10)

  /**
   * Reads the raw slot without checking present: an unset id gives 0, and an id outside 0..9
   * throws.
   */
  operator fun get(id: Int): Int = values[id]

  /**
   * Returns -1 when id 1 was never set, rather than a stored size.
   */
  fun getHeaderTableSize(): Int = if (present and HEADER_TABLE_SIZE != 0) values[1] else -1
    
  fun getInitialWindowSize(): Int = if (present and INITIAL_WINDOW_SIZE != 0) values[7] else 65535

  fun getMaxConcurrentStreams(): Int =
    if (present and MAX_CONCURRENT_STREAMS != 0) values[4] else Int.MAX_VALUE

  fun getMaxFrameSize(defaultValue: Int): Int =
    if (present and MAX_FRAME_SIZE != 0) values[5] else defaultValue

  /** Returns true if a setting was explicitly set. */
  fun isSet(id: Int): Boolean = present and (1 shl id) != 0

  /** Returns the number of settings that have values. */
  fun size(): Int = Integer.bitCount(present)

  /**
   * Copies only the ids set in other and overwrites ours. Ids unset there keep their current value
   * and presence bit.
   */
  fun merge(other: Settings2) {
    for (i in 0 until 10) {
      if (other.isSet(i)) set(i, other[i])
    }
  }

  /**
   * Ids outside 0..9 are silently ignored, and this is still returned so chained calls continue.
   */
  operator fun set(id: Int, value: Int): Settings2 {
    if (id >= 0 && id < values.size) {
      present = present or (1 shl id)
      values[id] = value
    }
    return this
  }

  companion object {
    /** Bit in [present] for the header table size, stored under id 1. */
    const val HEADER_TABLE_SIZE = 0x2

    /** Bit in [present] for the maximum number of concurrent streams, stored under id 4. */
    const val MAX_CONCURRENT_STREAMS = 0x10

    /** Bit in [present] for the initial window size, stored under id 7. */
    const val INITIAL_WINDOW_SIZE = 0x80

    /** Bit in [present] for the maximum frame size, stored under id 5. */
    const val MAX_FRAME_SIZE = 0x20
  }
}
