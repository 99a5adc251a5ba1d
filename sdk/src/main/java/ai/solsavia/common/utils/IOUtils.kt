/*
 * Stream helpers that close quietly, read a whole file into a UTF-8 string, and copy streams
 * through IoHelper. toString buffers the entire file in memory first and decodes afterwards. A
 * read failure yields null silently, while a decode failure is logged as a warning and also yields
 * null.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.IoHelper
import ai.solsavia.common.log.logW
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class IOUtils private constructor() {
    companion object {
        @JvmStatic
        fun close(closeable: Closeable?) {
            // Null is accepted, and any exception from close is swallowed, so this never throws.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: Exception) {
                    // 关闭失败时忽略
                }
            }
        }
        
        @JvmStatic
        fun toString(file: File?): String? {
            // A null or missing file returns null without opening any stream.
            return if (file == null || !file.exists()) {
                null
            } else {
                try {
                    // The inner use closes the buffer after copying, but a ByteArrayOutputStream
                    // keeps its contents after close, so it can still be decoded below.
                    FileInputStream(file).use { input ->
                        ByteArrayOutputStream(1000).apply {
                            use { output ->
                                IoHelper.copy(input, output)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // This catches Throwable, including errors such as running out of memory on a
                    // large file, and it logs nothing on this path.
                    null
                }.let { output ->
                    if (output == null) {
                        null
                    } else {
                        output.use {
                            try {
                                // The charset is looked up by name, and a lookup failure is
                                // handled by the catch below.
                                it.toString("UTF-8")
                            } catch (t: Throwable) {
                                logW(IoHelper.TAG + " load file error", t)
                                null
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copy(input: InputStream, output: OutputStream) {
            // Unlike toString, exceptions propagate to the caller, and they are declared with
            // @Throws for Java callers.
            IoHelper.copy(input, output)
        }
    }
}
