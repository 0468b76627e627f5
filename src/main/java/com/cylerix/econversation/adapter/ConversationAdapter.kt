/*
 * Shows a conversation as chat rows: lines from the first speaker go in the A card and every other
 * speaker's lines go in the B card. Translation, tape script and transcription are shown or hidden
 * according to the settings read from ContentUtils. A caller feeds a playback position into
 * highlight, which finds the sentence whose time range covers it. It then records that sentence's
 * index and asks the list to redraw the affected rows, so that onBindViewHolder passes the
 * highlight flag to SentenceView. Taps on either card report the bound sentence to
 * ConversationItemHandler.
 */
package com.cylerix.econversation.adapter

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cylerix.econversation.R
import com.cylerix.econversation.entry.SentenceEntry
import com.cylerix.econversation.layout.SentenceView
import com.cylerix.econversation.listener.ConversationItemHandler
import com.cylerix.econversation.listener.HighlightHandler
import com.cylerix.econversation.utils.ContentUtils
import com.cylerix.jporolibs.widget.TextViewCustomFont
import java.util.ArrayList
import org.jetbrains.anko.runOnUiThread

class ConversationAdapter(private val context: Context,
                          private val sentences: ArrayList<SentenceEntry>,
                          private val handler: ConversationItemHandler) : RecyclerView.Adapter<ConversationAdapter.ViewHolder>(), HighlightHandler {

    /**
     * Index of the highlighted sentence, or -1 when there is none; only highlight changes it, and
     * binding reads it.
     */
    private var forcused: Int = -1
    /**
     * Set from whichever row is bound first and never reset afterwards, so it stays fixed for the
     * adapter's lifetime.
     */
    private lateinit var characterA: String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = sentences[position]
        // The first speaker seen becomes character A
        if (!::characterA.isInitialized)
            characterA = item.character
        val isCharacterA = item.character == characterA
        holder.sentence = item

        val view = if (isCharacterA) holder.tvTapeScriptA else holder.tvTapeScriptB
        val tvMean = if (isCharacterA) holder.tvMeanA else holder.tvMeanB
        tvMean.text = item.mean
        tvMean.visibility = if (ContentUtils.isShowTranslation(context)) View.VISIBLE else View.GONE

        val ln = if (isCharacterA) holder.lnContainerA else holder.lnContainerB
        // Both cards are hidden before one is shown, because a recycled holder may still show the
        // other side from an earlier row.
        holder.lnContainerA.visibility = View.GONE
        holder.lnContainerB.visibility = View.GONE
        ln.visibility = View.VISIBLE


        // The last argument is true only for the highlighted row.
        view.setText(item.phonetic, isCharacterA, ContentUtils.isShowTapeScript(context), ContentUtils.isShowTranscription(context), (position == forcused))
    }

    override fun highlight(current: Int) {
        // notifyItemChanged must run on the UI thread; each return@runOnUiThread leaves only this
        // lambda.
        context.runOnUiThread {
            val size = sentences.size
            var i = 0
            while (i < size) {
                val item = sentences[i]
                // Sentences without timing (start and end both 0) are never highlighted
                if (!(item.start == 0 && item.end == 0)) {
                    // Both bounds are inclusive, and the first match in list order wins. For
                    // example, with current 1500, a sentence timed 1000..2000 matches.
                    if (item.start <= current && item.end >= current) {
                        // The matching sentence is already highlighted, so no rows need redrawing.
                        if (i == forcused) return@runOnUiThread

                        if (forcused >= 0)
                            notifyItemChanged(forcused)
                        forcused = i
                        notifyItemChanged(forcused)
                        // Only when the new index is above 0 is the previous row also refreshed
                        // and the handler told; at index 0 neither happens.
                        if (forcused > 0) {
                            notifyItemChanged(forcused - 1)
                            handler.forcused(item)
                        }
                        return@runOnUiThread
                    }
                }
                i++
            }
            // No sentence covers the position, so the old highlight is cleared.
            if (forcused >= 0)
                notifyItemChanged(forcused)
            forcused = -1
        }
    }

    override fun getItemCount(): Int {
        return sentences.size
    }

    /**
     * sentence is assigned on every bind, so each click reports the item currently shown, even
     * after the holder is recycled.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var sentence: SentenceEntry
        val tvTapeScriptA: SentenceView = itemView.findViewById(R.id.tvTapeScriptA)
        val tvTapeScriptB: SentenceView = itemView.findViewById(R.id.tvTapeScriptB)
        val tvMeanA: TextViewCustomFont = itemView.findViewById(R.id.tvMeanA)
        val tvMeanB: TextViewCustomFont = itemView.findViewById(R.id.tvMeanB)
        val lnContainerA: CardView = itemView.findViewById(R.id.lnContainerA)
        val lnContainerB: CardView = itemView.findViewById(R.id.lnContainerB)

        init {
            lnContainerA.setOnClickListener { handler.clicked(sentence) }
            lnContainerB.setOnClickListener { handler.clicked(sentence) }
        }

    }
}
