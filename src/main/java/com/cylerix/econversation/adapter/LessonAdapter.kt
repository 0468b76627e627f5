/*
 * Shows a list of lessons in which one row can be the current one, with a loading spinner or a
 * circular percentage, and rows after the third can be locked. onBindViewHolder draws each row
 * from the adapter's shared fields isLock, currentItem and percent. It then reads the favourite
 * and completed flags from the database on a background thread. changeLesson and updateProgress
 * move the current row, and updateProgress writes straight into the cached viewHolder instead of
 * rebinding. Row clicks go to LessonItemHandler and record needToRefreshItem, so refresh() can
 * redraw that row later.
 */
package com.cylerix.econversation.adapter

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import at.grabner.circleprogress.CircleProgressView
import com.cylerix.econversation.R
import com.cylerix.econversation.database.getDatabase
import com.cylerix.econversation.entry.LessonEntry
import com.cylerix.econversation.listener.LessonItemHandler
import com.cylerix.jporolibs.widget.TextViewCustomFont
import com.cylerix.econversation.widget.TouchableImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LessonAdapter(
        val context: Context,
        playlist: ArrayList<LessonEntry>,
        private var isLock: Boolean,
        val lessonItemHandler: LessonItemHandler
) : RecyclerView.Adapter<LessonAdapter.ViewHolder>() {
    /**
     * Holder of the current row as last bound, or null. updateProgress changes its views directly.
     */
    var viewHolder: ViewHolder? = null
    /**
     * -1 means no row is pending. The detail and practice clicks set it, and refresh() uses it and
     * resets it.
     */
    var needToRefreshItem = -1
    /**
     * A negative value shows the spinner pb instead of the circle.
     */
    var percent = -1
    /**
     * -1 means no row is current.
     */
    var currentItem = -1
    val lessons = ArrayList<LessonEntry>()

    /**
     * lessons is a new list, so adding or removing items in playlist does not affect the adapter.
     * The entries are the same objects, though, so their isLock flags change for the caller too.
     */
    init {
        lessons.addAll(playlist)
        if (isLock) {
            // With five lessons and isLock set, indices 3 and 4 become locked and 0 to 2 unlocked.
            lessons.forEach {
                it.isLock = lessons.indexOf(it) >= 3
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object, so the first bind of any adapter in the process sets it
         * and showcase is called once for all instances.
         */
        var isShowCased: Boolean = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lesson, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val lesson = lessons[position]
        holder.lesson = lesson
        holder.tvTitle.text = lesson.title
        holder.tvMean.text = lesson.mean

        // duration is in seconds. A GMT formatter prints it as elapsed time without a zone offset,
        // so 125 becomes 02:05.
        val date = Date(lesson.duration * 1000L)
        val df = SimpleDateFormat("mm:ss")
        df.timeZone = TimeZone.getTimeZone("GMT")
        val time = df.format(date)

        holder.tvDuration.text = context.getString(R.string.text_duration, time)

        if (!isShowCased) {
            isShowCased = true
            showcase(holder.itemView)
        }


        // A recycled holder that showed the playing row no longer takes its progress.
        if (viewHolder == holder && position != currentItem) viewHolder = null
        // Locked rows return early. They skip the database lookup, hide the favourite mark and
        // never become the cached viewHolder, so progress updates cannot reach them.
        if (isLock && position >= 3) {
            holder.lesson.isLock = true
            holder.ivPlay.visibility = View.VISIBLE
            holder.ivPlay.setImageResource(R.drawable.ic_lock)
            holder.progress.visibility = View.INVISIBLE
            holder.pb.visibility = View.INVISIBLE
            holder.ivDone.visibility = View.INVISIBLE
            holder.cdv.setCardBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_200))
            return
        }
        if (position != currentItem) {
            holder.ivPlay.setImageResource(R.drawable.ic_play_media)
            holder.ivPlay.visibility = View.VISIBLE
            holder.progress.visibility = View.INVISIBLE
            holder.pb.visibility = View.INVISIBLE
        } else {
            holder.ivPlay.visibility = View.INVISIBLE
            // The current row shows the spinner until a percentage is known.
            if (percent < 0) {
                holder.pb.visibility = View.VISIBLE
                holder.progress.visibility = View.INVISIBLE
            } else {
                holder.progress.value = percent.toFloat()
                holder.pb.visibility = View.INVISIBLE
                holder.progress.visibility = View.VISIBLE
            }
            // Caching the holder lets later updateProgress calls reach this row without a rebind.
            viewHolder = holder
        }

        doAsync {
            // The flags are written into the shared LessonEntry off the main thread and shown only
            // in the uiThread block.
            lesson.isFavorited = context.getDatabase().isMarked(lesson.id, 1, 1)
            lesson.isCompleted = context.getDatabase().isMarked(lesson.id, 1, 2)

            uiThread {
                // The holder may be bound to another lesson by now; its own lookup sets it then.
                if (holder.lesson !== lesson) return@uiThread
                holder.ivDone.visibility = if (lesson.isFavorited) View.VISIBLE else View.INVISIBLE
                holder.cdv.setCardBackgroundColor(ContextCompat.getColor(context,
                        if (lesson.isCompleted) R.color.md_red_50 else R.color.md_white_1000))
            }
        }

    }

    /**
     * Returns true only the first time and then rebinds every row. After that, all rows bind as
     * unlocked.
     */
    fun unlock(): Boolean {
        if (isLock) {
            isLock = false
            lessons.forEach { it.isLock = false }
            notifyDataSetChanged()
            return true
        }
        return false
    }

    override fun getItemCount() = lessons.size

    /**
     * Rebinds the old and new rows and clears viewHolder. The new row's bind then caches its
     * holder again. Passing -1 clears the current row, and passing the same position does nothing.
     */
    fun changeLesson(position: Int) {
        val previousItem = currentItem
        if (previousItem != position) {
            currentItem = position
            if (previousItem >= 0) {
                notifyItemChanged(previousItem)
            }
            if (position >= 0) {
                notifyItemChanged(position)
            }
            viewHolder = null
        }
    }

    /**
     * When lessonEntry is given, the lesson with the same id becomes current first. viewHolder is
     * then null until that row rebinds, so the view writes below do nothing and the bind shows the
     * stored percent instead. context must be an Activity, because the cast fails otherwise.
     */
    fun updateProgress(percent: Int, lessonEntry: LessonEntry? = null) {
        this.percent = percent
        if (null != lessonEntry) {
            for (entry in lessons) {
                if (lessonEntry.id == entry.id) {
                    changeLesson(lessons.indexOf(entry))
                    break
                }
            }
        }

        // Views are not touched once the activity is finishing or destroyed.
        if ((context as Activity).isFinishing || context.isDestroyed) {
            return
        }

        if (percent < 0) {
            viewHolder?.ivPlay?.visibility = View.INVISIBLE
            viewHolder?.pb?.visibility = View.VISIBLE
            viewHolder?.progress?.visibility = View.INVISIBLE
        } else {
            viewHolder?.progress?.value = percent.toFloat()
            viewHolder?.ivPlay?.visibility = View.INVISIBLE
            viewHolder?.pb?.visibility = View.INVISIBLE
            viewHolder?.progress?.visibility = View.VISIBLE
        }
    }

    fun refresh() {
        // Only a valid index triggers a rebind, and the marker is cleared after use.
        if (needToRefreshItem in 0..(lessons.size - 1)) {
            notifyItemChanged(needToRefreshItem)
            needToRefreshItem = -1
        }
    }

    /**
     * Matches by id. It also returns 0 when no id matches, which looks the same as the first row.
     */
    fun indexOf(target: LessonEntry): Int {
        lessons.forEach {
            if (it.id == target.id) {
                return lessons.indexOf(it)
            }
        }
        return 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tvMean = itemView.findViewById<TextViewCustomFont>(R.id.tvMean)!!
        val tvTitle = itemView.findViewById<TextViewCustomFont>(R.id.tvTitle)!!
        val lnContainer = itemView.findViewById<LinearLayout>(R.id.lnContainer)!!
        val lnShareTitle = itemView.findViewById<LinearLayout>(R.id.lnShareTitle)!!
        val tvDuration = itemView.findViewById<TextViewCustomFont>(R.id.tvDuration)!!
        val ivDone = itemView.findViewById<ImageView>(R.id.ivDone)!!
        val ivPlay = itemView.findViewById<ImageView>(R.id.ivPlay)!!
        val progress = itemView.findViewById<CircleProgressView>(R.id.blast)!!
        val cdv = itemView.findViewById<CardView>(R.id.cdv)!!
        val pb = itemView.findViewById<ProgressBar>(R.id.pb)!!
        /**
         * Set in onBindViewHolder before the row is shown, so the click handlers can read it.
         */
        lateinit var lesson: LessonEntry

        init {
            lnContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    lessonItemHandler.detailed(lesson)
                    // Records the row so that a later refresh() redraws it, for example to show a
                    // changed completed or favourite state.
                    needToRefreshItem = lessons.indexOf(lesson)
                }
            })
            val practiceButton = itemView.findViewById<TouchableImageView>(R.id.btnPractice)
            practiceButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    lessonItemHandler.practiced(lesson)
                    needToRefreshItem = lessons.indexOf(lesson)
                }
            })
            ivPlay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Selection is forwarded on locked rows too, where this image shows the lock
                    // icon, and no refresh is recorded.
                    lessonItemHandler.selected(lesson)
                }
            })
        }
    }

    private fun showcase(source: View) {
    }
}
