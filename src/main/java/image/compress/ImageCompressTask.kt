/*
 * Compresses an image on a background executor and answers the Flutter call with either the
 * encoded bytes or the path of a written file. Both paths read a positional argument list and look
 * up an encoder by its format index. They can optionally read the EXIF orientation, swap width and
 * height for quarter turns, and pass the summed rotation to the encoder. Replies go through
 * success and sendError from CompressResultTask, and each path ends in one of these calls.
 */
package image.compress

import android.content.Context
import encoder.ImageEncoders
import exif.ExifHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import logging.LogUtil
import settings.LogConfig

class ImageCompressTask(
    private val call: MethodCall,
    result: MethodChannel.Result,
) : CompressResultTask(result) {

    /**
     * Returns at once; the work and the reply both happen on the thread given by executor.get().
     */
    fun compressToBytesAsync(context: Context) {
        executor.get().execute { compressToBytes(context) }
    }

    fun compressToFileAsync(context: Context) {
        executor.get().execute { compressToFile(context) }
    }

    private fun compressToBytes(context: Context){
        // Argument order: path, width, height, quality, rotation, autoRotate, format,
        // keepAspectRatio, minWidth, minHeight. A value of the wrong type throws
        // ClassCastException at its cast.
        val args = call.arguments as List<Any>
        val path = args[0] as String
        var width = args[1] as Int
        var height = args[2] as Int
        val quality = args[3] as Int
        val requestedRotation = args[4] as Int
        val autoRotate = args[5] as Boolean
        val format = args.get(6) as Int
        val keepAspectRatio = args.get(7) as Boolean
        val minWidth = args.get(8) as Int
        val minHeight = args.get(9) as Int
        // Rotation read from the source image's EXIF data
        var exifRotation = 0
        // An unknown format index replies with unsupported_format before any file is read.
        val encoder = ImageEncoders[format]
        if (encoder == null) {
            LogUtil.log("No support format.")
            sendError(
                "unsupported_format",
                "No handler for format=$format"
            )
            return
        }
        val stream = ByteArrayOutputStream()
        try {
            if (autoRotate) {
                // Reads the whole source file into memory so its EXIF orientation can be parsed.
                val data: ByteArray = File(path).readBytes()
                exifRotation = ExifHelper.readOrientation(data)
            }
            // For a quarter-turn orientation the box is swapped. For example, 1080x1920 with EXIF
            // 90 reaches the encoder as 1920x1080 with rotation requested+90, so the box matches
            // the stored, unrotated image.
            if (exifRotation == 90 || exifRotation == 270) {
                val n: Int = width
                width = height
                height = n
            }
            // The rotation sum is passed as is, for example 270 requested plus 90 from EXIF gives
            // 360.
            encoder.encode(
                context,
                path,
                stream,
                width,
                height,
                quality,
                requestedRotation + exifRotation,
                keepAspectRatio,
                minWidth,
                minHeight
            )
            success(stream.toByteArray())
            return
        } catch (e: Exception) {
            if (LogConfig.debug.isEnabled()) {
                e.printStackTrace()
            }
            // Falls back to "compress failed" when the exception has no message.
            sendError(
                "unknown",
                if (e.message != null) e.message!! else "compress failed"
            )
        } finally {
            stream.close()
        }
    }

    private fun compressToFile(context: Context) {
        // Same layout as compressToBytes, except targetPath sits at index 4. This moves rotation
        // to 5, autoRotate to 6 and every later argument up by one.
        val args = call.arguments as List<Any>
        val path = args[0] as String
        var width = args[1] as Int
        var height = args[2] as Int
        val quality = args[3] as Int
        val targetPath = args[4] as String
        val requestedRotation = args[5] as Int
        val autoRotate = args[6] as Boolean
        val format = args.get(7) as Int
        val keepAspectRatio = args.get(8) as Boolean
        val minWidth = args.get(9) as Int
        val minHeight = args.get(10) as Int

        // Rotation read from the source image's EXIF data
        var exifRotation = 0

        val encoder = ImageEncoders[format]
        if (encoder == null) {
            LogUtil.log("No support format.")
            sendError(
                "unsupported_format",
                "No handler for format=$format"
            )
            return
        }
        var stream: OutputStream? = null
        try {
            if (autoRotate) {
                // Here the orientation is read from the File itself instead of from a byte array.
                exifRotation = ExifHelper.readOrientation(File(path))
            }
            if (exifRotation == 90 || exifRotation == 270) {
                val n: Int = width
                width = height
                height = n
            }
            val rotation = requestedRotation + exifRotation
            // Creates any missing parent directories. parentFile is null for a bare file name, and
            // then nothing is created.
            val parent = File(targetPath).parentFile
            parent?.mkdirs()
            // Opening the stream creates or truncates targetPath. It happens after the format
            // check, so an unsupported format leaves the target untouched.
            stream = FileOutputStream(File(targetPath))
            encoder.encode(
                context,
                path,
                stream,
                width,
                height,
                quality,
                rotation,
                keepAspectRatio,
                minWidth,
                minHeight
            )
            success(targetPath)
            return
        } catch (e: Exception) {
            if (LogConfig.debug.isEnabled()) {
                e.printStackTrace()
            }
            sendError("unknown", if (e.message != null) e.message!! else "compress failed")
        } finally {
            // stream is still null if the failure came before the file was opened.
            stream?.close()
        }
    }
}
