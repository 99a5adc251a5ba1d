/*
 * Copies an input stream to an output in 8 KiB chunks until end of stream, then flushes; neither
 * stream is closed here.
 */
package ai.solsavia.code

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Stream copy used by IOUtils.
 */
object IoHelper {
    const val TAG = "i"

    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            output.write(buffer, 0, read)
        }
        output.flush()
    }
}
