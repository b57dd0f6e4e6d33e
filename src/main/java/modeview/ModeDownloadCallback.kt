package modeview

import com.jaltezo.expuls.screen.mode.ModeFragment
import listener.DownloadListener
import tates.furniture.R

class ModeDownloadCallback(private val fragment: ModeFragment) : DownloadListener {
    override fun onComplete() {
        // Runs on the fragment's views, so it needs them to still exist when the download
        // finishes.
        fragment.apply {
            showDownloadButton()
            buttonDownload.text = getString(R.string.unpack)
        }
    }

    override fun onError() {
        // The button comes back with its text unchanged, so the download can be tried again.
        fragment.showDownloadButton()
    }
}
