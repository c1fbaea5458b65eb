/*
 * Lets callers choose the uploaded name for a file; null keeps the default.
 */
package app.log

import java.io.File

interface FileNameProvider {
    fun resolveName(input: File): String?
}
