package download

import android.os.Handler
import android.os.Looper
import listener.DownloadListener
import java.io.File
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class ModeLoader {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var connection: HttpURLConnection? = null

    /** Saves [address] in [dir] in the background; [progress] (percent) and [listener] run on the main thread. */
    fun load(address: String, dir: File, listener: DownloadListener, progress: (Int) -> Unit) {
        // Cancel first, so the earlier download's thread stops at its next read and its callbacks
        // are dropped.
        cancel()
        val connection = URL(address).openConnection() as HttpURLConnection
        this.connection = connection
        // Nothing reaches the caller after cancel().
        fun post(action: () -> Unit) = main.post { if (this.connection === connection) action() }
        thread {
            // The file is named after the last path segment, so ".../mode0.zip" is saved as
            // mode0.zip.
            val file = File(dir, address.substringAfterLast('/'))
            try {
                // inputStream throws for an HTTP error status.
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val length = connection.contentLengthLong
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // This is checked after a read, so a blocked read still waits for data
                            // or a close before stopping.
                            if (this.connection !== connection) throw InterruptedIOException("cancelled")
                            output.write(buffer, 0, count)
                            done += count
                            if (length > 0) {
                                // The length is -1 when unknown, which sends no progress. Two
                                // bytes of length with one read gives 50.
                                val percent = (done * 100 / length).toInt()
                                post { progress(percent) }
                            }
                        }
                    }
                }
                post(listener::onComplete)
            } catch (e: Exception) {
                // A partial file is removed on any failure, and on cancellation.
                file.delete()
                // After cancel() the post guard drops this, so a cancelled load reports nothing.
                post(listener::onError)
            }
        }
    }

    /** Stops the running download at its next read; no callback comes after this. */
    fun cancel() {
        connection = null
    }
}
