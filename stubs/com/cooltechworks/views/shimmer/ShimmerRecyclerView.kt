// Stand-in for the shimmer recyclerview library (not served): a RecyclerView that shows grey
// placeholder rows while the real list loads.
package com.cooltechworks.views.shimmer

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class ShimmerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    fun showShimmerAdapter() {
        visibility = View.VISIBLE
        layoutManager = LinearLayoutManager(context)
        adapter = PlaceholderAdapter()
    }

    /**
     * Hiding drops the adapter and hides the whole view, unlike the library, which restores the
     * list's own adapter.
     */
    fun hideShimmerAdapter() {
        adapter = null
        visibility = View.GONE
    }

    private class PlaceholderAdapter : Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val row = View(parent.context)
            val density = parent.resources.displayMetrics.density
            row.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (56 * density).toInt())
                .apply { setMargins(0, (8 * density).toInt(), 0, 0) }
            row.setBackgroundColor(Color.LTGRAY)
            return object : ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        }

        override fun getItemCount(): Int = 6
    }
}
