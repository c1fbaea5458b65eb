/*
 * A keyed cache where each entry has metadata and data as y_2 values. Entries are read through a
 * Snapshot and written through an Editor, and an Editor ends with commit or abort. Builder sizes
 * the cache from the volume holding its directory and constructs RealDiskCache.
 */
package app.cache

import af.c1_2
import af.e0_2
import android.os.StatFs
import java.io.Closeable
import java.io.File
import java.io.IOException
import xf.i_2
import xf.y_2

interface DiskCache {

    @Throws(IOException::class)
    fun get(key: String): Snapshot?

    fun getFileSystem(): i_2

    @Throws(IOException::class)
    fun edit(key: String): Editor?

    interface Snapshot : Closeable {

        fun getMetadata(): y_2

        fun getData(): y_2

        @Throws(IOException::class)
        fun edit(): Editor?

    }

    interface Editor {

        @Throws(IOException::class)
        fun getMetadata(): y_2

        @Throws(IOException::class)
        fun getData(): y_2

        @Throws(IOException::class)
        fun commit(): Snapshot?

        @Throws(IOException::class)
        fun abort()

    }

    class Builder {
        private var fileSystem: i_2 = i_2.b
        private var directory: y_2? = null
        /**
         * minSize and maxSize clamp the computed size, so it ends up between 10 MiB and 250 MiB.
         */
        private var minSize = (10 * 1024 * 1024).toLong()
        private var maxSize = (250 * 1024 * 1024).toLong()
        private var sizeRatio = 0.02
        private var maxSizeBytes = 0L
        private var dispatcher: e0_2 = c1_2.b()

        fun setDirectory(directory: File): Builder =
            setDirectoryPath(y_2.d(directory))

        fun setDirectoryPath(directory: y_2) = apply {
            this.directory = directory
        }

        fun build(): DiskCache {
            // checkNotNull throws IllegalStateException with this message. The later directory!!
            // is still needed because a mutable property is not smart-cast.
            checkNotNull(directory) { "directory == null" }

            // Size the cache as a share of the volume's total space if the ratio is greater than 0.
            // Otherwise use the fixed maxSizeBytes value.
            val cacheSize = if (sizeRatio > 0) {
                try {
                    // This takes two percent of the volume's total bytes. A 64 GiB volume gives
                    // about 1.28 GiB, which is capped at 250 MiB. A 256 MiB volume gives about 5.1
                    // MiB, which is raised to 10 MiB.
                    val statFs = StatFs(directory!!.l().absolutePath)
                    (sizeRatio * statFs.blockCountLong * statFs.blockSizeLong).toLong().coerceIn(minSize, maxSize)
                } catch (e: Exception) {
                    // StatFs throws when the path cannot be examined, for example when the
                    // directory does not exist yet.
                    minSize // fallback to minSize when calculation fails
                }
            } else {
                maxSizeBytes
            }

            return RealDiskCache(cacheSize, directory!!, fileSystem, dispatcher)
        }
    }
}
