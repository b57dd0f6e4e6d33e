/*
 * Callbacks that ModeLoader posts on the main thread when a download ends or fails.
 */
package listener

interface DownloadListener {
    fun onComplete()

    fun onError()
}
