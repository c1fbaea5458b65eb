package app.imageloader

/**
 * A policy for reading and/or writing an image to a disk or memory cache.
 */
enum class AccessMode(private val readable: Boolean, private val writable: Boolean) {
    /** Allowed to read/write from the cache. */
    ENABLED(readable = true, writable = true),

    /** Allowed to read from the cache. */
    READ_ONLY(readable = true, writable = false),

    /** Allowed to write to the cache. */
    WRITE_ONLY(readable = false, writable = true),

    /** Not allowed to read/write from the cache. */
    DISABLED(readable = false, writable = false);

    /**
     * The two flags are independent. WRITE_ONLY stores results without serving them, and READ_ONLY
     * serves without storing.
     */
    fun isReadable(): Boolean = readable
    fun isWritable(): Boolean = writable
}
