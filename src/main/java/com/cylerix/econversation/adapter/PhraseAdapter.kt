/*
 * Binds sentences into item_phrase rows and keeps one row marked as focused. highlight maps a
 * playback position to a sentence index stored in forcused and rebinds the affected rows.
 * onBindViewHolder then tells each SentenceView whether its row is that index. Row clicks pass the
 * bound sentence to the handler.
 */
package com.cylerix.econversation.adapter

import android.content.Context
import android.support.v7.widget.CardView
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

class PhraseAdapter(private val context: Context, private val sentences: ArrayList<SentenceEntry>, internal val handler: ConversationItemHandler)
    : RecyclerView.Adapter<PhraseAdapter.ViewHolder>(), HighlightHandler {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_phrase, parent, false))
    }

    /**
     * Display settings are read from ContentUtils on each bind, so a change shows only after the
     * rows are rebound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.sentence = sentences[position]
        holder.tvMean.text = holder.sentence.mean
        holder.tvMean.visibility = if (ContentUtils.isShowTranslation(context)) View.VISIBLE else View.GONE

        holder.tvTapeScript.setText(holder.sentence.phonetic, true, ContentUtils.isShowTapeScript(context), ContentUtils.isShowTranscription(context), position == forcused)
    }

    override fun getItemCount(): Int {
        return sentences.size
    }

    /**
     * Focused index, or -1 for none; it is changed only inside highlight.
     */
    private var forcused = -1

    // Focuses the sentence whose time range contains the current playback position
    override fun highlight(current: Int) {
        // Runs on the UI thread because it changes adapter state and posts RecyclerView
        // notifications.
        context.runOnUiThread {
            for (i in 0 until sentences.size) {
                val sentence = sentences[i]
                // A sentence with both bounds at zero is untimed and never takes focus.
                if (sentence.start == 0 && sentence.end == 0) {
                    continue
                }

                // Bounds are inclusive and the first match wins. Example: index 0 spans 1000..2500
                // and is focused, and index 1 spans 2600..4000. With current at 3000, row 0 is
                // rebound, then row 1, then row 0 again, and the handler receives sentence 1.
                if (sentence.start <= current && sentence.end >= current) {
                    if (i != forcused) {
                        if (forcused >= 0) {
                            notifyItemChanged(forcused)
                        }

                        forcused = i
                        notifyItemChanged(forcused)
                        // The row before the new one is refreshed, and the handler is called, only
                        // when the new index is above zero.
                        if (forcused > 0) {
                            notifyItemChanged(forcused - 1)
                            handler.forcused(sentence)
                        }
                    }
                    return@runOnUiThread
                }
            }

            // No timed sentence covers current, so any focus is cleared and its row is redrawn.
            if (forcused >= 0) notifyItemChanged(forcused)
            forcused = -1
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var sentence: SentenceEntry
        val tvTapeScript: SentenceView = itemView.findViewById(R.id.tvTapeScript)
        val tvMean: TextViewCustomFont = itemView.findViewById(R.id.tvMean)
        val lnContainer: CardView = itemView.findViewById(R.id.lnContainer)

        init {
            itemView.findViewById<LinearLayout>(R.id.ln).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    handler.clicked(sentence)
                }

            })
        }
    }
}
