/*
 * Tracks focus over the sentence list the same way PhraseAdapter does, but inflates item_story
 * rows. A playback position given to highlight selects at most one timed sentence. That sentence's
 * index in forcused decides which row SentenceView draws as focused on its next bind.
 */
package com.cylerix.econversation.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.cylerix.econversation.R
import com.cylerix.econversation.entry.SentenceEntry
import com.cylerix.econversation.layout.SentenceView
import com.cylerix.econversation.listener.ConversationItemHandler
import com.cylerix.econversation.listener.HighlightHandler
import com.cylerix.econversation.utils.ContentUtils
import com.cylerix.jporolibs.widget.TextViewCustomFont
import org.jetbrains.anko.runOnUiThread

class StoryAdapter(private val context: Context, private val sentences: ArrayList<SentenceEntry>, internal val handler: ConversationItemHandler)
    : RecyclerView.Adapter<StoryAdapter.ViewHolder>(), HighlightHandler {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_story, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.sentence = sentences[position]
        holder.tvMean.text = holder.sentence.mean
        holder.tvMean.visibility = if (ContentUtils.isShowTranslation(context)) View.VISIBLE else View.GONE

        // Passes position == forcused, so a row's focus look changes only when notifyItemChanged
        // rebinds it.
        holder.tvTapeScript.setText(holder.sentence.phonetic, true, ContentUtils.isShowTapeScript(context), ContentUtils.isShowTranscription(context), position == forcused)
    }

    override fun getItemCount(): Int {
        return sentences.size
    }

    /**
     * -1 means no row is focused; onBindViewHolder compares each position against this.
     */
    private var forcused = -1

    // Focuses the sentence whose time range contains the current playback position
    override fun highlight(current: Int) {
        context.runOnUiThread {
            for (i in 0 until sentences.size) {
                val sentence = sentences[i]
                if (sentence.start == 0 && sentence.end == 0) {
                    continue
                }

                // Example: with ranges 0..400 and 401..900, current 500 focuses index 1. Only a
                // sentence at exactly 0..0 is skipped by the check above.
                if (sentence.start <= current && sentence.end >= current) {
                    // Repeated positions inside the same sentence return without notifying
                    // anything.
                    if (i != forcused) {
                        if (forcused >= 0) {
                            notifyItemChanged(forcused)
                        }

                        forcused = i
                        // Rebinding the new index makes its SentenceView receive true as the focus
                        // flag.
                        notifyItemChanged(forcused)
                        if (forcused > 0) {
                            notifyItemChanged(forcused - 1)
                            handler.forcused(sentence)
                        }
                    }
                    return@runOnUiThread
                }
            }

            // Reached when current lies outside every timed range, for example in a gap between
            // two sentences.
            if (forcused >= 0) notifyItemChanged(forcused)
            forcused = -1
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set in onBindViewHolder before the row is shown. The click listener reads it at click
         * time, so a recycled holder reports the sentence it currently shows.
         */
        lateinit var sentence: SentenceEntry
        val tvTapeScript: SentenceView = itemView.findViewById(R.id.tvTapeScript)
        val tvMean: TextViewCustomFont = itemView.findViewById(R.id.tvMean)

        init {
            itemView.findViewById<LinearLayout>(R.id.ln).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    handler.clicked(sentence)
                }

            })
        }
    }
}
