/*
 * Shows one mode, found by the id in the fragment arguments: its name, a slider of the images
 * named in its HTML description, the description text with image tags removed, and a download
 * control. The download button only writes a flag into the current back stack entry's saved state.
 * An observer of that flag switches to the progress views and starts ModeLoader. The loader
 * reports progress to updateProgress and its outcome to ModeDownloadCallback, which calls
 * showDownloadButton back on this fragment. The loader is cancelled on the back button and in
 * onDestroyView.
 */
package com.jaltezo.expuls.screen.mode

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import data.ModeRepository
import download.ModeLoader
import model.Mode
import modeview.ModeDownloadCallback
import modeview.SliderAdapter
import java.util.regex.Pattern
import tates.furniture.R

class ModeFragment : Fragment() {

    lateinit var textViewDescription: TextView
    /**
     * Public because ModeDownloadCallback changes its text after a finished download.
     */
    lateinit var buttonDownload: MaterialButton
    lateinit var progressBarLoading: ProgressBar
    lateinit var textViewStatus: TextView
    private lateinit var mode: Mode
    private val sliderAdapter = SliderAdapter()
    private val loader = ModeLoader()

    companion object {
        val intervalRange = 1500..6000
        val sizeRange = 21..39
    }

    private lateinit var imageViewArrowNext: ImageView
    private lateinit var imageViewArrowPrevious: ImageView
    private lateinit var recyclerViewSlider: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_mode, container, false)
    }

    override fun onDestroyView() {
        t.d_2.i()
        loader.cancel()

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The argument key is the mod_id string resource; without arguments modeId is null, and no
        // mode then matches.
        val modeId = arguments?.getInt(getString(R.string.mod_id))

        // The id must match an entry in ModeRepository.modes, otherwise !! throws here and the
        // screen cannot be shown.
        mode = ModeRepository.modes.firstOrNull { it.id == modeId }!!

        view.findViewById<TextView>(R.id.textViewModeName).text = mode.name

        view.findViewById<ImageView>(R.id.imageViewButtonBack).setOnClickListener {
            loader.cancel()
            it.findNavController().navigateUp()
        }

        imageViewArrowNext = view.findViewById(R.id.imageViewSliderNext)

        imageViewArrowPrevious = view.findViewById(R.id.imageViewSliderPrevious)

        recyclerViewSlider = view.findViewById(R.id.recyclerViewSlider)
        // The slider gets the raw description, so it still sees the img tags that are stripped
        // from the text further down.
        sliderAdapter.load(mode.description)
        recyclerViewSlider.adapter = sliderAdapter
        recyclerViewSlider.layoutManager = object : LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false) {
            // Slides are switched only with the arrow buttons: scrolling is allowed only while their
            // smooth scroll runs, so swipes stay off.
            override fun canScrollHorizontally(): Boolean = isSmoothScrolling
        }
        // The click listeners below share this index, which stays in 0..itemCount-1: with 3
        // slides, Next at index 2 and Previous at 0 do nothing, and with no slides neither button
        // moves.
        var currentPosition = 0
        recyclerViewSlider.scrollToPosition(currentPosition)
        imageViewArrowNext.setOnClickListener {
            if (currentPosition < sliderAdapter.itemCount - 1) {
                currentPosition++
                recyclerViewSlider.smoothScrollToPosition(currentPosition)
            }
        }
        imageViewArrowPrevious.setOnClickListener {
            if (currentPosition > 0) {
                currentPosition--
                recyclerViewSlider.smoothScrollToPosition(currentPosition)
            }
        }
        textViewDescription = view.findViewById(R.id.textViewDescription)
        var html = mode.description
        // Removes whole img tags so images appear only in the slider: `<p>A</p><img class="x"
        // src="a.png">` becomes `<p>A</p>`; `.+?` after `<img` needs at least one character, such
        // as the space before src.
        val p = Pattern.compile("<img(.+?)src=\"(.+?)\"(.*?)(onload=\"(.+?)\")?([^\"]*?)>")
        val m = p.matcher(html)
        while (m.find()) {
            html = m.replaceAll("")
        }
        // Android 7.0 and later take an explicit flag; older versions have only the one-argument
        // form.
        textViewDescription.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        else Html.fromHtml(html)
        buttonDownload = view.findViewById(R.id.buttonDownloadMode)
        buttonDownload.setOnClickListener {
            // The button does not start the download itself; the observer below reacts to this
            // stored value.
            findNavController().currentBackStackEntry?.savedStateHandle?.set("shouldDownload", true)
        }

        // LiveData delivers only once the view lifecycle is started, after onViewCreated ends, so
        // the progress views assigned below are already set when showLoading runs.
        findNavController().currentBackStackEntry
            ?.savedStateHandle
            ?.getLiveData<Boolean>("shouldDownload")
            ?.observe(
                viewLifecycleOwner,
            ) { shouldDownload ->
                if (shouldDownload) {
                    showLoading()
                    // The file goes under the app's private files directory, and updateProgress is
                    // passed as a method reference for progress updates.
                    loader.load(mode.file, requireContext().filesDir, ModeDownloadCallback(this), ::updateProgress)
                }
            }

        progressBarLoading = view.findViewById(R.id.progressBarLoadingFile)
        textViewStatus = view.findViewById(R.id.textViewStatus)
    }

    fun showDownloadButton() {
        // INVISIBLE instead of GONE keeps each view's space, so swapping the button and the
        // progress views does not shift the layout.
        progressBarLoading.visibility = View.INVISIBLE
        textViewStatus.visibility = View.INVISIBLE
        buttonDownload.visibility = View.VISIBLE
    }

    fun showLoading() {
        buttonDownload.visibility = View.INVISIBLE
        progressBarLoading.visibility = View.VISIBLE
        textViewStatus.visibility = View.VISIBLE
    }

    fun updateProgress(progress: Int) {
        progressBarLoading.progress = progress
        // The value is shown as given with a percent sign, for example 42 becomes "42%".
        textViewStatus.text = "$progress%"
    }
}
