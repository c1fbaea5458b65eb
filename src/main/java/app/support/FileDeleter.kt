/*
 * Prepares and clears directory trees through the file-system object passed in. deleteRecursively
 * lists the path's children, recurses into those whose metadata reports f(), then deletes each
 * child. The path itself is never deleted, and a missing path is treated as empty.
 */
package app.support

import app.support.i_2
import java.io.FileNotFoundException
import java.io.IOException
import na.a0_2
import na.k_2

internal object FileDeleter {
    @Throws(IOException::class)
    fun createDirectories(fileSystem: k_2, dir: a0_2) {
        // Creation is attempted only when the h check on dir fails.
        if (!fileSystem.h(dir)) {
            i_2.d(fileSystem.o(dir))
        }
    }

    fun deleteRecursively(fileSystem: k_2, path: a0_2) {
        val children: List<a0_2>
        try {
            children = fileSystem.i(path)
        } catch (e: FileNotFoundException) {
            return
        }
        // Keep going after a failure and rethrow the first one at the end.
        var failed: IOException? = null
        for (child in children) {
            try {
                val metadata = fileSystem.j(child)
                if (metadata.f()) {
                    deleteRecursively(fileSystem, child)
                }
                fileSystem.delete(child)
            } catch (e: IOException) {
                if (failed == null) {
                    failed = e
                }
            }
        }
        if (failed != null) {
            throw failed
        }
    }

}
