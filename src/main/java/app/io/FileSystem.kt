package app.io

import app.stream.ByteSink
import app.stream.ByteSource
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Small file IO interface.
 */
interface FileSystem {
    @Throws(FileNotFoundException::class)
    fun source(file: File): ByteSource

    @Throws(FileNotFoundException::class)
    fun sink(file: File): ByteSink

    @Throws(IOException::class)
    fun createDirectories(dir: File)

    fun exists(file: File): Boolean

    @Throws(IOException::class)
    fun delete(file: File)

    @Throws(IOException::class)
    fun atomicMove(from: File, to: File)

    @Throws(FileNotFoundException::class)
    fun appendingSink(file: File): ByteSink

    fun size(file: File): Long
}
