/*
 * Serves a fixed list of prebuilt views as RecyclerView pages. Each position has its own view
 * type, so onCreateViewHolder takes the view at that index and stretches it to fill the parent.
 * Binding does nothing.
 */
package com.ixbetro.kiloprice

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ViewsSliderAdapter(private val views: List<View>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {



    inner class SliderViewHolder(view: View) : RecyclerView.ViewHolder(view)


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = views[viewType]
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return SliderViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun getItemCount(): Int {
        return views.size
    }

    override fun getItemViewType(position: Int): Int {
        // A separate type for each position stops RecyclerView from reusing one page's holder for
        // another page.
        return position
    }
}
