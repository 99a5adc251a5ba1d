/*
 * Compresses and decompresses whole byte arrays in memory using the gzip format, and tests an
 * array for the gzip header bytes. A failure in either direction is logged through ErrorLogger and
 * returned as null instead of being thrown.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ErrorLogger
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

internal class Gzip private constructor() {

    companion object {
        @JvmStatic
        fun unGzip(data: ByteArray): ByteArray? {
            // An empty input returns null at once, without attempting to decompress and without
            // logging.
            if (data.isEmpty()) {
                return null
            }
            // Truncated or non-gzip input makes the stream throw, so it ends here as a logged
            // null.
            return try {
                data.inputStream().use { input ->
                    GZIPInputStream(input).use { gzip ->
                        ByteArrayOutputStream().use { output ->
                            gzip.copyTo(output)
                            output.toByteArray()
                        }
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, StringBuilder().append("j").append(" unGZip failed: "))
                null
            }
        }
        
        @JvmStatic
        fun inGzip(data: ByteArray): ByteArray? {
            return try {
                ByteArrayOutputStream().use { output ->
                    GZIPOutputStream(output).use { gzip ->
                        gzip.write(data)
                    }
                    // This read must come after the inner use block, because closing
                    // GZIPOutputStream finishes the deflater and writes the gzip trailer.
                    output.toByteArray()
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, StringBuilder().append("j").append(" inGZip failed: "))
                null
            }
        }
        
        /**
         * Infix shl and or bind tighter than ==. For example, 0x1f, 0x8b gives 0x1f00 or 0x8b =
         * 0x1f8b. A negative first byte sign-extends to a negative value and never matches.
         */
        @JvmStatic
        fun isGzip(data: ByteArray): Boolean {
            // gzip 文件头为 0x1f 0x8b
            return data.size >= 2 && (data[0].toInt() shl 8) or (data[1].toInt() and 0xff) == 0x1f8b
        }
    }

}
