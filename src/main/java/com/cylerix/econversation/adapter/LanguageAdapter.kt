/*
 * Lists Language entries, showing each one's name and icon, and reports the tapped entry to a
 * LanguageHandler. Each holder stores the Language it was last bound to. Its click listener is
 * attached once in init and reads that stored value, so a recycled row reports its current item
 * rather than the one it was created for.
 */
package com.cylerix.econversation.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.cylerix.econversation.R
import com.cylerix.econversation.entry.Language
import com.cylerix.jporolibs.widget.TextViewCustomFont
import java.util.ArrayList

class LanguageAdapter(private val languages: ArrayList<Language>, private val handler: LanguageHandler) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = languages[position]
        holder.language = item
        holder.tvLanguage.setText(item.language)
        holder.ivIcon.setImageResource(item.icon)
    }

    override fun getItemCount(): Int {
        return languages.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvLanguage: TextViewCustomFont = itemView.findViewById(R.id.tvLanguage)
        val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        /**
         * Assigned in onBindViewHolder before the row is displayed; the container's click listener
         * reads it.
         */
        lateinit var language: Language

        init {
            itemView.findViewById<LinearLayout>(R.id.lnContainer)
                    .setOnClickListener { handler.selected(language) }
        }
    }

    /**
     * Implemented by the owner of the list; selected is called once for each tap on a row's
     * container.
     */
    interface LanguageHandler {
        fun selected(language: Language)
    }
}
