/*
 * Robolectric tests that drive the activity by clicking its views while a JDK HttpServer serves
 * stub files on SERVER's port. The server starts once for the class. It serves files under
 * stubs/files and a held path that sends half a body, then waits on a latch. Each test registers
 * Picasso's provider, sets up the activity, clicks, and idles the main looper so posted callbacks
 * run before it checks the views. Tests that swap mode zero's file rely on restore to put it back.
 */
package com.jaltezo.expuls

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import data.ModeRepository
import data.ModeRepository.SERVER
import modeview.SliderAdapter
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tates.furniture.R
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** The app with stubs/files served; the README's start command. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Shared by all tests and counted down only once, in the back test. Held requests made
         * after that no longer block.
         */
        private val release = CountDownLatch(1)

        @BeforeClass
        @JvmStatic
        fun serve() = HttpServer.create(InetSocketAddress(URL(SERVER).port), 0).run {
            // A cached pool lets a held handler block its own thread while other requests are
            // still served.
            executor = Executors.newCachedThreadPool()
            createContext("/") {
                // The request path is appended to stubs/files, so /mode0.zip maps to
                // stubs/files/mode0.zip.
                val file = File("stubs/files" + it.requestURI.path)
                // A missing file gets 404 with length -1, meaning no body, and ModeLoader's
                // inputStream then throws.
                it.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) file.length() else -1)
                if (file.isFile) it.responseBody.write(file.readBytes())
                it.close()
            }
            // Sends one byte of two, then holds the other back until release.
            createContext("/held/") {
                // Announcing a length of 2 lets ModeLoader report 50% after the first byte.
                it.sendResponseHeaders(200, 2)
                it.responseBody.run { write(1); flush() }
                // Keeps the response open, so the client's next read waits until release.
                release.await()
                it.close()
            }
            start()
        }
    }

    /**
     * Read when each test instance is built, before any test swaps the entry.
     */
    private val mode = ModeRepository.modes[0]
    private val activity = Robolectric.buildActivity(MainActivity::class.java)

    @Before
    fun start() {
        // Registers Picasso's provider before setup so Picasso has a context once the activity
        // shows images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        activity.setup()
    }

    @After
    fun restore() {
        ModeRepository.modes[0] = mode
    }

    /**
     * Runs main-looper tasks due within one second of fake time, including those ModeLoader posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun <T : View?> view(id: Int) = activity.get().findViewById<T>(id)

    /**
     * Idles after each click so a screen change is finished before the next id is looked up.
     */
    private fun click(vararg ids: Int) = ids.map { view<View>(it).performClick(); idle() }

    /**
     * Polls up to 100 times with 50 ms of real sleep, about five seconds, because downloads run on
     * a real thread.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) { idle(); if (done()) return; Thread.sleep(50) }
        fail("timed out")
    }

    /**
     * Reads SliderAdapter's private items field by reflection.
     */
    private fun SliderAdapter.items() = javaClass.getDeclaredField("items").apply { isAccessible = true }.get(this)

    @Test
    fun goOpensModeZero() {
        click(R.id.buttonGo)
        assertEquals(mode.name, view<TextView>(R.id.textViewModeName).text)
        val description = view<TextView>(R.id.textViewDescription).text
        // The object replacement character would mean img tags were left in the text as
        // placeholders.
        assertTrue(description.contains("sofa faces") && !description.contains('\uFFFC'))
        val slider = view<RecyclerView>(R.id.recyclerViewSlider)
        val images = listOf("sofa", "table", "chair").map { "${SERVER}$it.png" }
        assertEquals(images, (slider.adapter as SliderAdapter).items())
        assertNotNull((slider.getChildAt(0) as ImageView).drawable)
    }

    @Test
    fun arrowsMoveWithinBounds() {
        click(R.id.buttonGo)
        val slider = view<RecyclerView>(R.id.recyclerViewSlider).layoutManager as LinearLayoutManager
        // 1 clicks next and 0 clicks previous, three times each.
        val positions = listOf(1, 1, 1, 0, 0, 0).map {
            click(if (it == 1) R.id.imageViewSliderNext else R.id.imageViewSliderPrevious)
            slider.findFirstCompletelyVisibleItemPosition()
        }
        // Next reaches 1, then 2, and stays at the last index 2. Previous comes back to 0 and
        // stays there.
        assertEquals(listOf(1, 2, 2, 1, 0, 0), positions)
    }

    @Test
    fun sliderLoadKeepsUniqueSourcesInOrder() {
        val adapter = SliderAdapter()
        // Shows that duplicate sources are dropped in first-seen order, and both quote styles and
        // spaces around = are accepted.
        adapter.load("<img src='b.png'><img src=\"a.png\"><img alt=\"b\" src = 'b.png'>")
        assertEquals(listOf("b.png", "a.png"), adapter.items())
        adapter.load("<p>no images</p>")
        assertEquals(emptyList<String>(), adapter.items())
    }

    @Test
    fun downloadSavesModeFile() {
        click(R.id.buttonGo, R.id.buttonDownloadMode)
        val button = view<TextView>(R.id.buttonDownloadMode)
        waitFor { button.visibility == View.VISIBLE }
        assertEquals("Unpack", button.text.toString())
        assertEquals("100%", view<TextView>(R.id.textViewStatus).text)
        // The saved name is the address's last path segment.
        val saved = File(activity.get().filesDir, "mode0.zip").readBytes()
        assertArrayEquals(File("stubs/files/mode0.zip").readBytes(), saved)
    }

    @Test
    fun failedDownloadBringsButtonBack() {
        ModeRepository.modes[0] = mode.copy(file = "${SERVER}missing.zip")
        click(R.id.buttonGo, R.id.buttonDownloadMode)
        val button = view<TextView>(R.id.buttonDownloadMode)
        waitFor { button.visibility == View.VISIBLE }
        assertEquals("Download", button.text.toString())
        assertEquals(View.INVISIBLE, view<View>(R.id.progressBarLoadingFile).visibility)
    }

    @Test
    fun backCancelsDownloadAndReturnsToStart() {
        ModeRepository.modes[0] = mode.copy(file = "${SERVER}held/mode.zip")
        click(R.id.buttonGo, R.id.buttonDownloadMode)
        val button = view<View>(R.id.buttonDownloadMode)
        val status = view<TextView>(R.id.textViewStatus)
        // Two bytes are announced and one is sent, so progress stops at 50%.
        waitFor { status.text.toString() == "50%" }
        click(R.id.imageViewButtonBack)
        assertNotNull(view(R.id.buttonGo))
        assertNull(view(R.id.textViewModeName))
        // Lets the server finish the body. The sleep gives the background thread time to end, so
        // an unchanged 50% shows nothing was posted after back.
        release.countDown()
        Thread.sleep(500)
        idle()
        assertEquals("50%", status.text.toString())
        assertEquals(View.INVISIBLE, button.visibility)
    }
}
