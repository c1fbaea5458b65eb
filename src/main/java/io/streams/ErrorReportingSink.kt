package io.streams

import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import java.io.IOException

/**
 * A sink implementation that reports IO exceptions to an error handler and stops further writing.
 *
 * @param delegate The underlying sink to write data to
 * @param errorHandler Callback to handle IO exceptions
 */
class ErrorReportingSink(
    delegate: Sink,
    private val errorHandler: (IOException) -> Unit
) : ForwardingSink(delegate) {
    /**
     * Once set, this flag stays true; no method here clears it.
     */
    var failed = false

    override fun write(source: Buffer, byteCount: Long) {
        if (failed) {
            // After a failure the bytes are still removed from source, as the Sink contract
            // expects, but are discarded.
            source.skip(byteCount)
            return
        }

        try {
            super.write(source, byteCount)
        } catch (e: IOException) {
            // Set before the handler runs, so writes made from inside the handler are dropped.
            failed = true
            errorHandler(e)
        }
    }

    override fun flush() {
        if (failed) return

        try {
            super.flush()
        } catch (e: IOException) {
            failed = true
            errorHandler(e)
        }
    }

    override fun close() {
        // The delegate is closed even after a failure, so its handle is released.
        try {
            super.close()
        } catch (e: IOException) {
            failed = true
            errorHandler(e)
        }
    }
}
