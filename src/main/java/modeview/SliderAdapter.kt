/*
 * Turns an HTML string into horizontal image slides: load collects each distinct src value and
 * replaces the whole list, and binding asks Picasso to fetch that URL into the item's ImageView.
 */
package modeview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.util.regex.Pattern
import tates.furniture.R

class SliderAdapter : RecyclerView.Adapter<SliderAdapter.SliderViewHolder>() {

    private val items = mutableListOf<String>()

    fun load(html: String) {
        // A Kotlin mutable set keeps first-seen order and drops repeats, so slide order follows
        // the HTML.
        val set = mutableSetOf<String>()

        // Takes single- or double-quoted values, with spaces allowed around '=': `<img
        // src='a.png'><img src = "a.png">` yields one slide.
        val pattern = Pattern.compile("src\\s*=\\s*['\"]([^'\"]+)['\"]")
        val matcher = pattern.matcher(html)

        while (matcher.find()) {
            set.add(matcher.group(1))
        }

        items.clear()
        items.addAll(set)
        // The whole list is replaced, so every item is redrawn.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        items[position].let { url ->
            if (url.isEmpty()) return

            // A grey color is shown until the image loads.
            Picasso.get().load(url).apply {
                placeholder(R.color.grey)
            }.into(holder.imageView, null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.slider_item_layout, parent, false)
        return SliderViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    class SliderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.imageViewSliderItem)
    }
}
